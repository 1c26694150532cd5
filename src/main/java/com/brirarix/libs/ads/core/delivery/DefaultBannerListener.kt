/*
 * Default banner event listener that only writes a debug log entry for each callback, tagged as a
 * display event. The banner tag passed to a callback is not included in the log.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.BannerEventListener
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

internal class DefaultBannerListener : BannerEventListener {

  private val log = Logger(this, LoggingPackage.CONTROLLER)

  override fun onBannerFail(tag: String?) {
    log.debug("onBannerFail", mapOf("type" to LogType.DISPLAY))
  }

  override fun onBannerCompleted(tag: String?) {
    log.debug("onBannerCompleted", mapOf("type" to LogType.DISPLAY))
  }

  /**
   * LOG_TAG is not used by the logger calls above.
   */
  companion object {
    private const val LOG_TAG = "DefaultBannerListener"
  }
}
