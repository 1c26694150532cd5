/*
 * Fetches the remote config payload on its own thread. run builds the request URL and opens a
 * plain connection in debug mode or a TFGSecureUrlConnection otherwise, and downloadFile then
 * streams the response body into memory. The body is decoded to a String and delivered through
 * onSuccess. An exception from building, connecting or reading goes to onError instead. Both
 * callbacks run on this background thread, not the caller's.
 */
package com.eldatec.libs.remoteconfig

import android.content.Context
import com.eldatec.libs.core.Logger
import com.eldatec.libs.secnet.TFGSecureUrlConnection
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection

internal class RemoteConfigDownloader(
        private val context: Context,
        private val additionalUrlParams: Map<String, String>,
        private val communicationListener: RemoteConfigSource.Listener,
        private val isDebug: Boolean
) : Thread() {

    override fun run() {
        Logger.log(this, "Downloading remote config from server")
        try {
            var url = RemoteConfigUrl.get(this.context, this.additionalUrlParams, this.isDebug)

            Logger.log(this, "Using URL: %s", url)

            val startTime = System.currentTimeMillis()
            val connection: URLConnection

            if (isDebug) {
                connection = URL(url).openConnection()
            } else {
                connection = TFGSecureUrlConnection.getSecureURLConnection(this.context, url)
            }

            // Waits up to 10 s to connect and 30 s between reads, and a timeout surfaces as an
            // exception that reaches onError.
            connection.connectTimeout = 10000
            connection.readTimeout = 30000

            val result = this.downloadFile(connection as HttpURLConnection)

            val elapsedTime = System.currentTimeMillis() - startTime

            Logger.log(this, "Payload downloaded successfully " +
                    "- Response code: ${connection.responseCode}" +
                    ", time spent: $elapsedTime ms")

            // Kotlin's String(ByteArray) decodes the bytes as UTF-8.
            this.communicationListener.onSuccess(String(result))
        } catch (e: Exception) {
            Logger.warn(this, "Problems while fetching payload", e)
            this.communicationListener.onError(e)
        }

    }

    @Throws(IOException::class)
    private fun downloadFile(connection: HttpURLConnection): ByteArray {

        // Set before contentLength is read, because that read opens the connection and request
        // headers can no longer be changed afterwards.
        connection.setRequestProperty("Authorization",
                RemoteConfigUrl.getAuthProperty(this.isDebug))

        // This is -1 when the server sends no length, and then the buffer starts at
        // DEFAULT_BUFFER_SIZE; otherwise it starts at the announced size, for example 2048 bytes.
        val totalSize = connection.contentLength
        val bos = ByteArrayOutputStream(
                if (totalSize <= 0) DEFAULT_BUFFER_SIZE else totalSize)
        val os = BufferedOutputStream(bos)
        try {

            val data = ByteArray(1024)
            var count = -1
            val inputStream = BufferedInputStream(connection.inputStream)
            do {
                count = inputStream.read(data)
                // read returns -1 at end of stream, which ends the loop, and a 0-byte read writes
                // nothing.
                if (count >= 0) {
                    os.write(data, 0, count)
                }
            } while (count >= 0)

            // Pushes any bytes still held by the BufferedOutputStream into bos, which toByteArray
            // reads below.
            os.flush()

        } finally {
            // Runs even when reading fails, and the IOException still propagates to run.
            connection.disconnect()
        }


        return bos.toByteArray()
    }
}
