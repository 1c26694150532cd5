/*
 * Default rewarded event listener that writes one debug log entry per callback and takes no other
 * action. Display callbacks are tagged DISPLAY, and the load failure is tagged INITIALIZE_ERROR.
 * Reward outcomes are logged only, and nothing is granted here.
 */
package com.brirarix.libs.ads.core.delivery

import com.brirarix.ads.RewardedEventListener
import com.brirarix.libs.ads.core.infrastructure.log.LogType
import com.brirarix.libs.ads.core.infrastructure.log.Logger
import com.brirarix.libs.ads.core.infrastructure.log.LoggingPackage

internal class DefaultRewardedListener : RewardedEventListener {

  private val log = Logger(this, LoggingPackage.CONTROLLER)

  override fun onRewardedClick(tag: String?) {
    log.debug("onRewardedClick", mapOf("type" to LogType.DISPLAY))
  }

  override fun onRewardedViewStart(tag: String?) {
    log.debug("onRewardedViewStart", mapOf("type" to LogType.DISPLAY))
  }

  /**
   * Finishing without a reward and finishing with a reward are only distinguished by the log
   * message name.
   */
  override fun onRewardedFinishWithNoReward(tag: String?) {
    log.debug("onRewardedFinishWithNoReward", mapOf("type" to LogType.DISPLAY))
  }

  override fun onRewardedFinishWithReward(tag: String?) {
    log.debug("onRewardedFinishWithReward", mapOf("type" to LogType.DISPLAY))
  }

  override fun onRewardedFail(tag: String?) {
    log.debug("onRewardedFail", mapOf("type" to LogType.DISPLAY))
  }

  override fun onRewardedReady() {
    log.debug("onRewardedReady", mapOf("type" to LogType.DISPLAY))
  }

  /**
   * Even though it is tagged as an initialization error, this is still logged at debug level, not
   * error level.
   */
  override fun onRewardedFailedToLoad() {
    log.debug("onRewardedFailedToLoad", mapOf("type" to LogType.INITIALIZE_ERROR))
  }

  companion object {
    private const val LOG_TAG = "DefaultRewardedListener"
  }
}
