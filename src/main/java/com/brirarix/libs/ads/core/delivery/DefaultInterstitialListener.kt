/*
 * Default interstitial event listener that only writes a debug log entry named after each
 * callback, tagged as a display event. It triggers no other action. The tag argument is not
 * logged, and the ready callback receives no tag at all.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.InterstitialEventListener
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

internal class DefaultInterstitialListener : InterstitialEventListener {

  private val log = Logger(this, LoggingPackage.CONTROLLER)

  override fun onInterstitialClick(tag: String?) {
    log.debug("onInterstitialClick", mapOf("type" to LogType.DISPLAY))
  }

  override fun onInterstitialFail(tag: String?) {
    log.debug("onInterstitialFail", mapOf("type" to LogType.DISPLAY))
  }

  override fun onInterstitialView(tag: String?) {
    log.debug("onInterstitialView", mapOf("type" to LogType.DISPLAY))
  }

  override fun onInterstitialViewStart(tag: String?) {
    log.debug("onInterstitialViewStart", mapOf("type" to LogType.DISPLAY))
  }

  /**
   * Unlike the other callbacks, this one has no tag parameter, so readiness is reported without a
   * location.
   */
  override fun onInterstitialReady() {
    log.debug("onInterstitialReady", mapOf("type" to LogType.DISPLAY))
  }

  companion object {
    private const val LOG_TAG = "DefaultInterstitialListener"
  }
}
