package com.eldatec.libs.remoteconfig

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.eldatec.libs.core.Logger
import com.eldatec.libs.remoteconfig.abtest.ABTestManager
import com.google.gson.Gson
import com.google.gson.JsonParser
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The game's remote config: a JSON object downloaded from the remote config server, one value per
 * key, kept in the shared preferences between runs. getData gives a key's value as an object of
 * its default's class.
 */
class RemoteConfig(context: Context, private val updateIntervalMillis: Long, private val passiveMode: Boolean) {

    var debug = false

    private val context: Context = context.applicationContext
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val listeners = CopyOnWriteArrayList<UpdateListener>()
    private val callbacks = CopyOnWriteArrayList<UpdateCallback>()
    private val defaults = HashMap<String, Any>()
    private val mainHandler = Handler(Looper.getMainLooper())
    private val periodicUpdate: Runnable = Runnable {
        update(true)
        schedulePeriodicUpdate()
    }
    private var payload: JSONObject = JSONObject(prefs.getString(PAYLOAD_PREF, null) ?: "{}")
    private var updating = false

    /** The A/B test manager that build() attached, for the game's calls (tests, setUpdatesAllowed). */
    var abTestManager: ABTestManager? = null
        private set

    fun registerListener(listener: UpdateListener) {
        listeners.add(listener)
    }

    fun registerCallback(callback: UpdateCallback) {
        callbacks.add(callback)
    }

    fun setABTestManager(abTestManager: ABTestManager) {
        this.abTestManager = abTestManager
    }

    fun hasDefaultValue(key: String): Boolean = defaults.containsKey(key)

    fun defineDefaultValue(key: String, value: Any) {
        defaults[key] = value
    }

    /**
     * The key's value read as its default's class, or the default when the config has no usable
     * value for it. Without a default the value comes as the JSON holds it.
     */
    @Synchronized
    fun getData(key: String): Any? {
        val default = defaults[key]
        val value = payload.opt(key)
        if (value == null || value == JSONObject.NULL) {
            return default ?: throw DefaultValueNotDefinedException("No value and no default for $key")
        }
        if (default == null) {
            return value
        }
        if (default is String) {
            return value.toString()
        }
        return try {
            // an object's fields that the server leaves out keep the default's values
            val tree = JsonParser.parseString(value.toString())
            val defaultTree = GSON.toJsonTree(default)
            if (tree.isJsonObject && defaultTree.isJsonObject) {
                tree.asJsonObject.entrySet().forEach { defaultTree.asJsonObject.add(it.key, it.value) }
                GSON.fromJson(defaultTree, default.javaClass)
            } else {
                GSON.fromJson(tree, default.javaClass)
            } ?: default
        } catch (e: Exception) {
            Logger.warn(this, "Bad value for $key", e)
            default
        }
    }

    /**
     * Downloads the config unless the last download is more recent than the update interval; then,
     * unless in passive mode, downloads it again after each interval.
     */
    fun onStart() {
        update(false)
        schedulePeriodicUpdate()
    }

    private fun schedulePeriodicUpdate() {
        if (!passiveMode) {
            mainHandler.removeCallbacks(periodicUpdate)
            mainHandler.postDelayed(periodicUpdate, updateIntervalMillis)
        }
    }

    fun forceUpdate() {
        update(true)
    }

    private fun update(force: Boolean) {
        synchronized(this) {
            if (updating) return
            val lastUpdate = prefs.getLong(LAST_UPDATE_PREF, 0)
            if (!force && System.currentTimeMillis() - lastUpdate < updateIntervalMillis) {
                listeners.forEach { it.onUpdateUnnecessary() }
                return
            }
            updating = true
        }
        listeners.forEach { it.onUpdateStarted() }

        val params = HashMap<String, String>()
        callbacks.forEach { params.putAll(it.retrieveAdditionalParams()) }

        RemoteConfigOnlineSource(context, params, debug).retrieve(object : RemoteConfigSource.Listener {
            override fun onSuccess(payload: String?) {
                val accepted = try {
                    val data = JSONObject(payload ?: "")
                    callbacks.all { it.shouldAcceptConfig(data) } && store(data, payload!!)
                } catch (e: Exception) {
                    Logger.warn(this@RemoteConfig, "Invalid remote config", e)
                    false
                }
                finished(accepted)
            }

            override fun onError(error: Exception?) {
                finished(false)
            }
        })
    }

    @Synchronized
    private fun store(data: JSONObject, json: String): Boolean {
        payload = data
        prefs.edit().putString(PAYLOAD_PREF, json).putLong(LAST_UPDATE_PREF, System.currentTimeMillis()).apply()
        return true
    }

    private fun finished(success: Boolean) {
        synchronized(this) { updating = false }
        Logger.log(this, "Remote config update %s", if (success) "finished" else "failed")
        listeners.forEach { if (success) it.onUpdateFinished() else it.onUpdateFailed() }
    }

    companion object {
        private const val PREFS_NAME = "com.eldatec.libs.remoteconfig.RemoteConfig"
        private const val PAYLOAD_PREF = "payload"
        private const val LAST_UPDATE_PREF = "last_update"
        private val GSON = Gson()
    }
}
