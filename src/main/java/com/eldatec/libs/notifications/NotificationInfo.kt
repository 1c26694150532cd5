/*
 * Holds the content and appearance settings of one notification, set through chained with* methods
 * that each change this instance and return it. The settings travel as a JSON string stored under
 * TAG in a Bundle or in Intent extras. toJson first records the entry name, type and package of
 * the small icon, large icon and big picture, and fromJson turns those names back into ids using
 * the receiving Context's resources. Before display, prepareForDisplay copies defaults from the
 * state's config into unset fields and then saves the state. Equality, hashing and toString depend
 * only on code.
 */
package com.eldatec.libs.notifications

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import androidx.core.app.NotificationCompat
import com.google.gson.Gson
import java.io.Serializable
import java.util.Locale
import java.util.concurrent.TimeUnit

class NotificationInfo : Serializable {

	companion object {
		/**
		 * Key that fromBundle reads the JSON string from.
		 */
		const val TAG = "com.eldatec.libs.notifications.extra.notification_info"
		private val GSON = Gson()

		/**
		 * Null or empty input gives null without parsing; otherwise Gson fills the fields and
		 * repairAfterSerialization replaces the three image ids with ids looked up by their
		 * recorded names.
		 */
		fun fromJson(json: String?, context: Context): NotificationInfo? {
			val info: NotificationInfo? = if (json.isNullOrEmpty()) {
				null
			} else GSON.fromJson(json, NotificationInfo::class.java)
			info?.run { repairAfterSerialization(context) }
			return info
		}

		fun fromBundle(bundle: Bundle?, context: Context): NotificationInfo? {
			if (bundle == null) return null
			return fromJson(bundle.getString(TAG), context)
		}

		@JvmStatic
		fun fromIntent(intent: Intent?, context: Context): NotificationInfo? {
			if (intent == null) return null
			return fromBundle(intent.extras, context)
		}
	}

	var code: String? = null
		private set
	var smallIcon: Int = 0
		private set
	private var largeIcon: Int = 0
	private var priority: Int = 0
	private var visibility: Int = 0
	var isAutoCancel = true
		private set
	var isTargetMain = true
		private set
	private var bigPicture: Int? = null
	private var bigPictureUrl: String? = null
	var lightColorArgb: Int = 0
	var lightOnMs: Int = 0
	var lightOffMs: Int = 0
	private var vibrationPattern: LongArray? = LongArray(0)
	private var soundEnabled: Boolean? = null
	var title: String? = null
		private set
	var bigPictureTitle: String? = null
		private set
	var text: String? = null
		private set
	private var ticker: String? = null
	private var bigPictureText: String? = null
	private var targetActivity: String? = null
	private var wakeUp = true
	private var colorArgb: Int? = null
	var schedule: Long? = null
	private var group: String? = null
	private var campaignId: String? = null
	var extras: MutableMap<String, Any> = mutableMapOf()
		private set
	var analyticsData: Map<String, String> = mapOf()
		private set
	/**
	 * Gson skips transient fields, so delays and random texts set before toJson are missing after
	 * fromJson, and the new instance keeps the initial empty list and array.
	 */
	@Transient
	private val delayInMillis: MutableList<Long> = mutableListOf()
	@Transient
	var randomTexts: Array<String>? = arrayOf()
		private set
	private var channelID: String? = null
	private var isRemote: Boolean = false
	var customNotification: CustomNotification? = null
		private set
	var appVersion: String? = null
		private set

	fun withCode(code: String?): NotificationInfo {
		this.code = code
		return this
	}

	fun withSmallIcon(smallIcon: Int): NotificationInfo {
		this.smallIcon = smallIcon
		return this
	}

	fun withLargeIcon(largeIcon: Int): NotificationInfo {
		this.largeIcon = largeIcon
		return this
	}

	fun withPriority(priority: Int): NotificationInfo {
		// Clamps into the NotificationCompat priority range of -2 to 2, so 5 becomes 2 and -7
		// becomes -2.
		this.priority = Math.min(NotificationCompat.PRIORITY_MAX, Math.max(NotificationCompat.PRIORITY_MIN, priority))
		return this
	}

	fun withVisibility(visibility: Int): NotificationInfo {
		// Clamps into the visibility range, VISIBILITY_SECRET (-1) to VISIBILITY_PUBLIC (1).
		this.visibility = Math.min(NotificationCompat.VISIBILITY_PUBLIC, Math.max(NotificationCompat.VISIBILITY_SECRET, visibility))
		return this
	}

	fun withAutoCancel(isAutoCancel: Boolean): NotificationInfo {
		this.isAutoCancel = isAutoCancel
		return this
	}

	fun withTargetMain(isTargetMain: Boolean): NotificationInfo {
		this.isTargetMain = isTargetMain
		return this
	}

	fun withBigPicture(bigPicture: Int?): NotificationInfo {
		this.bigPicture = bigPicture
		return this
	}

	fun withBigPictureUrl(bigPictureUrl: String?): NotificationInfo {
		this.bigPictureUrl = bigPictureUrl
		return this
	}

	fun withColorArgb(colorArgb: Int?): NotificationInfo {
		this.colorArgb = colorArgb
		return this
	}

	//Colour / On (Ms) / Off (Ms)
	fun withLights(colorArgb: Int?, onMs: Int?, offMs: Int?): NotificationInfo {
		// A null argument keeps the current value, so withLights(null, 500, null) changes only the
		// on-time.
		this.lightColorArgb = colorArgb ?: this.lightColorArgb
		this.lightOnMs = onMs ?: this.lightOnMs
		this.lightOffMs = offMs ?: this.lightOffMs
		return this
	}

	/**
	 * Replaces the whole pattern; calling with no arguments stores an empty array, not null.
	 */
	fun withVibration(vararg pattern: Long): NotificationInfo {
		this.vibrationPattern = pattern
		return this
	}

	fun withDefaultSound(soundEnabled: Boolean): NotificationInfo {
		this.soundEnabled = soundEnabled
		return this
	}

	fun withTitle(title: String?): NotificationInfo {
		this.title = title
		return this
	}

	fun withBigPictureTitle(bigPictureTitle: String?): NotificationInfo {
		this.bigPictureTitle = bigPictureTitle
		return this
	}

	fun withText(text: String?): NotificationInfo {
		this.text = text
		return this
	}

	fun withTicker(ticker: String?): NotificationInfo {
		this.ticker = ticker
		return this
	}

	fun withBigPictureText(bigPictureText: String?): NotificationInfo {
		this.bigPictureText = bigPictureText
		return this
	}

	fun withTargetActivity(activity: Class<out Activity>): NotificationInfo {
		// Only the class name is kept, so the value can go into JSON, and the main-target flag is
		// cleared.
		this.targetActivity = activity.name
		this.isTargetMain = false
		return this
	}

	fun withGroup(group: String?): NotificationInfo {
		this.group = group
		return this
	}

	fun hasAnalyticsData(): Boolean {
		return !analyticsData.isEmpty()
	}

	/**
	 * Each delay method clears the list and then adds its values, so the last call wins and calls
	 * never accumulate.
	 */
	fun withDelayInMillis(vararg millis: Long): NotificationInfo {
		this.delayInMillis.clear()
		for (d in millis) {
			this.delayInMillis.add(d)
		}
		return this
	}

	fun withDelayInSeconds(vararg seconds: Long): NotificationInfo {
		this.delayInMillis.clear()
		for (d in seconds) {
			// Seconds become milliseconds, so withDelayInSeconds(30, 90) stores [30000, 90000].
			this.delayInMillis.add(TimeUnit.SECONDS.toMillis(d))
		}
		return this
	}

	fun withDelayInHours(vararg hours: Long): NotificationInfo {
		this.delayInMillis.clear()
		for (h in hours) {
			this.delayInMillis.add(TimeUnit.HOURS.toMillis(h))
		}
		return this
	}

	fun withDelayInDays(vararg days: Int): NotificationInfo {
		this.delayInMillis.clear()
		for (d in days) {
			// Days arrive as Int and are widened to Long before conversion, so withDelayInDays(1)
			// stores 86400000.
			this.delayInMillis.add(TimeUnit.DAYS.toMillis(d.toLong()))
		}
		return this
	}

	fun withRandomTexts(randomTexts: Array<String>?): NotificationInfo {
		this.randomTexts = randomTexts
		return this
	}

	fun withCampaignId(campaignId: String?): NotificationInfo {
		this.campaignId = campaignId
		return this
	}

	fun getLargeIcon() = largeIcon

	fun getPriority() = priority

	fun getVisibility() = visibility

	/**
	 * Null means the caller never chose, which prepareForDisplay uses to apply the config default;
	 * the getter treats null as false.
	 */
	fun isSoundEnabled() = soundEnabled == true

	fun shouldWakeUp() = wakeUp

	fun getVibrationPattern() = vibrationPattern

	fun getTicker() = ticker

	fun getBigPicture() = bigPicture

	fun getBigPictureUrl() = bigPictureUrl

	fun getBigPictureText() = bigPictureText

	fun getColorArgb() = colorArgb

	fun getTargetActivity() = targetActivity

	fun getCampaignId() = campaignId

	fun getGroup() = group

	fun isRemote() = isRemote

	/**
	 * Name, type and package triples written by prepareForSerialization and read back by
	 * repairAfterSerialization; they are the only form of the image ids that stays stable through
	 * JSON.
	 */
	private var bigPicture_name: String? = null
	private var bigPicture_defType: String? = null
	private var bigPicture_defPackage: String? = null
	private var smallIcon_name: String? = null
	private var smallIcon_defType: String? = null
	private var smallIcon_defPackage: String? = null
	private var largeIcon_name: String? = null
	private var largeIcon_defType: String? = null
	private var largeIcon_defPackage: String? = null

	/**
	 * Each lookup sits in its own try block, so a failure on one image leaves the value Gson read
	 * and still lets the others resolve.
	 */
	private fun repairAfterSerialization(context: Context) {
		val res = context.resources
		try {
			smallIcon =
				res.getIdentifier(smallIcon_name, smallIcon_defType, smallIcon_defPackage)
		} catch (ex: Exception) {
			// Do nothing
		}
		try {
			largeIcon =
				res.getIdentifier(largeIcon_name, largeIcon_defType, largeIcon_defPackage)
		} catch (ex: Exception) {
			// Do nothing
		}
		try {
			bigPicture = res.getIdentifier(
				bigPicture_name,
				bigPicture_defType,
				bigPicture_defPackage
			)
		} catch (ex: Exception) {
			// Do nothing
		}
	}

	/**
	 * Must run before GSON.toJson; an id that does not resolve throws, and that image's triple
	 * keeps its previous values while the other images are still recorded. bigPicture is only
	 * recorded when it is non-null.
	 */
	private fun prepareForSerialization(context: Context) {
		val res = context.resources
		try {
			smallIcon_name = res.getResourceEntryName(smallIcon)
			smallIcon_defType = res.getResourceTypeName(smallIcon)
			smallIcon_defPackage = res.getResourcePackageName(smallIcon)
		} catch (ex: Exception) {
			// Do nothing
		}
		try {
			largeIcon_name = res.getResourceEntryName(largeIcon)
			largeIcon_defType = res.getResourceTypeName(largeIcon)
			largeIcon_defPackage = res.getResourcePackageName(largeIcon)
		} catch (ex: Exception) {
			// Do nothing
		}
		try {
			bigPicture?.run {
				bigPicture_name = res.getResourceEntryName(this)
				bigPicture_defType = res.getResourceTypeName(this)
				bigPicture_defPackage = res.getResourcePackageName(this)
			}
		} catch (ex: Exception) {
			// Do nothing
		}
	}

	fun getDelayInMillis() = delayInMillis

	fun getChannelID() = channelID

	/**
	 * Without a config the state is only saved. Otherwise the small icon (when 0), title,
	 * vibration, sound and channel (when null) come from the config, while wakeUp and each light
	 * value present in the config always overwrite the current one.
	 */
	internal fun prepareForDisplay(context: Context, state: NotificationState) {
		val c = state.config ?: return NotificationStatePersistence.save(context, state)

		if (smallIcon == 0) {
			c.defaultIcon?.run { withSmallIcon(this) }
		}

		if (title == null) {
			c.defaultTitle?.run { withTitle(this) }
		}

		randomTexts?.run {
			if (this.isNotEmpty()) {
				// Math.random() is in [0, 1), so the index stays below size; with 3 texts, 0.7
				// gives 2.1, which becomes 2. A pick replaces any text set earlier, on every call.
				withText(this[(Math.random() * this.size).toInt()])
			}
		}

		if (vibrationPattern == null) {
			c.vibrationPattern?.run { withVibration(*this) }
		}

		c.wakeUp?.run { withWakeUp(this) }

		if (soundEnabled == null) {
			c.isSoundEnabled?.run { withDefaultSound(this) }
		}

		// Each light component is applied on its own, passing the current values for the other
		// two, so a config with only lightOnMs changes only the on-time.
		c.lightColorArgb?.run { withLights(this, lightOnMs, lightOffMs) }

		c.lightOnMs?.run { withLights(lightColorArgb, this, lightOffMs) }

		c.lightOffMs?.run { withLights(lightColorArgb, lightOnMs, this) }

		if (channelID == null) {
			c.channelID?.run { withChannel(this) }
		}

		NotificationStatePersistence.save(context, state)
	}

	fun withRemote(isRemote: Boolean): NotificationInfo {
		this.isRemote = isRemote
		return this
	}

	fun withWakeUp(wakeUp: Boolean): NotificationInfo {
		this.wakeUp = wakeUp
		return this
	}

	fun hasExtra(key: String) = extras.containsKey(key)

	/**
	 * After a JSON round trip Gson reads untyped numbers as Double, so the numeric overloads cast
	 * to Number and convert; a stored 5 comes back as 5.0 and getExtra(key, 0) still returns 5. A
	 * value of the wrong type, such as the string "5" read with an Int default, returns the
	 * default.
	 */
	fun getExtra(key: String, defaultValue: Any): Any =
		extras[key] ?: defaultValue

	fun getExtra(key: String, defaultValue: Boolean): Boolean =
		extras[key] as? Boolean ?: defaultValue

	fun getExtra(key: String, defaultValue: Int): Int =
		(extras[key] as? Number)?.toInt() ?: defaultValue

	fun getExtra(key: String, defaultValue: Long): Long =
		(extras[key] as? Number)?.toLong() ?: defaultValue

	fun getExtra(key: String, defaultValue: Float): Float =
		(extras[key] as? Number)?.toFloat() ?: defaultValue

	fun getExtra(key: String, defaultValue: Double): Double =
		(extras[key] as? Number)?.toDouble() ?: defaultValue

	fun getExtra(key: String, defaultValue: String): String =
		(extras[key] as? String) ?: defaultValue

	fun withExtras(extras: MutableMap<String, Any>?): NotificationInfo {
		// Null becomes a new empty map, so later withExtra calls still have a map to write into.
		this.extras = extras ?: mutableMapOf()
		return this
	}

	fun withExtra(key: String, value: Any): NotificationInfo {
		extras[key] = value
		return this
	}

	fun withCustomNotification(customNotification: CustomNotification): NotificationInfo {
		this.customNotification = customNotification
		return this
	}

	/**
	 * A non-zero small icon is always required; then a custom notification decides on its own, and
	 * without one both title and text must be non-empty.
	 */
	fun hasRequiredElements(): Boolean = if (smallIcon != 0) {
		(customNotification?.hasRequiredElements()
			?: (this.title.isNullOrEmpty().not() && this.text.isNullOrEmpty().not()))
	} else {
		false
	}

	fun withAppVersion(appVersion: String?): NotificationInfo {
		this.appVersion = appVersion
		return this
	}

	fun withAnalyticsData(analyticsData: Map<String, String>?): NotificationInfo {
		this.analyticsData = analyticsData ?: mapOf()
		return this
	}

	val isTimestamped: Boolean get() = !delayInMillis.isNullOrEmpty()

	fun withChannel(channelID: String?): NotificationInfo {
		this.channelID = channelID
		return this
	}

	/**
	 * Only code is compared, so two instances with different content but the same code are equal,
	 * and two with null codes are equal too.
	 */
	override fun equals(other: Any?): Boolean {
		if (this === other) return true
		if (other == null || javaClass != other.javaClass) return false

		val that = other as NotificationInfo

		return code == that.code
	}

	override fun hashCode(): Int {
		return if (code != null) code.hashCode() else 0
	}

	override fun toString(): String {
		return String.format(Locale.US, "NotificationInfo[id=%s]", code)
	}

	fun toJson(context: Context): String {
		// Changes this instance by filling the resource name fields, which Gson then writes
		// together with the other fields.
		prepareForSerialization(context)
		return GSON.toJson(this)
	}

}
