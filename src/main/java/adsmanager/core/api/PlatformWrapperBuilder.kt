package adsmanager.core.api

import adsmanager.core.legacy.TFGLegacyWrapper
import adsmanager.core.platform.WLPPlatformWrapper

import android.app.Activity

/**
 * Wiring glue between this SDK and whatever analytics stack the consuming
 * app ships.
 */
internal class PlatformWrapperBuilder {
    companion object {
        /** One ordered attempt to bind an analytics stack. */
        internal class StackAttempt(
            val stack: String,
            val factory: (Activity) -> IPlatformWrapper,
        )

        /**
         * Resolution order: the standalone analytics stack is tried first,
         * the Platform stack second.
         */
        internal val defaultAttempts: List<StackAttempt> = listOf(
            StackAttempt("TOPAZ") { TFGLegacyWrapper(it) },
            StackAttempt("PLATFORM") { WLPPlatformWrapper(it) },
        )

        /**
         * Uses the default precedence; the two-argument overload accepts any ordered attempt list.
         */
        fun build(activity: Activity): IPlatformWrapper = build(activity, defaultAttempts)

        /**
         * Binds the first available stack and eagerly touches a set of
         * vendor API, so an incompatible vendor SDK surfaces as a loud,
         * diagnosable failure here at startup.
         */
        internal fun build(
            activity: Activity,
            attempts: List<StackAttempt>,
        ): IPlatformWrapper {
            // Records only stacks found present but incompatible. Absent stacks are never added,
            // so an empty map leads to the "no analytics stack found" error.
            val incompatibleStacks = mutableMapOf<String, LinkageError>()

            for (attempt in attempts) {
                // NoClassDefFoundError and ExceptionInInitializerError are both LinkageError
                // subclasses. They must stay ahead of the general LinkageError clause or they
                // would be treated as incompatible.
                try {
                    val wrapper = attempt.factory(activity)
                    touchVendorApi(wrapper)
                    return wrapper
                } catch (e: NoClassDefFoundError) {
                    // This stack's classes are absent from the classpath;
                    // fall through to the next stack in precedence order.
                } catch (e: ExceptionInInitializerError) {
                    // The stack's classes are present but its initialization
                    // failed. Falling through would bind a DIFFERENT stack and
                    // report the game's analytics somewhere it never chose.
                    // Fail loud.
                    throw IllegalStateException(
                        "[WildAdsSDK] The ${attempt.stack} analytics stack is present but failed to initialize (${e.cause}). " +
                            "This is not a version problem, and the Ads SDK will not quietly bind a different stack and report this " +
                            "game's ads analytics somewhere it did not choose — fix that stack's setup.",
                        e,
                    )
                } catch (e: LinkageError) {
                    // Present but incompatible (bad linkage) — recorded so the
                    // terminal error can name it rather than report "absent".
                    incompatibleStacks[attempt.stack] = e
                }
            }

            when {
                // PLATFORM is checked first, so when both stacks are incompatible the error names
                // the Platform stack.
                incompatibleStacks.containsKey("PLATFORM") -> throw IllegalStateException(
                    "[WildAdsSDK] The platform sdk on this app's classpath is older than this SDK supports: " +
                        "com.beltatia:platform must resolve to 1.55.0 or newer (missing: ${incompatibleStacks["PLATFORM"]?.message}). " +
                        "Move the pin.",
                    incompatibleStacks["PLATFORM"],
                )
                incompatibleStacks.containsKey("TOPAZ") -> throw IllegalStateException(
                    "[WildAdsSDK] The standalone analytics sdk on this app's classpath is older than this SDK supports: " +
                        "com.eldatec.libs:analytics must resolve to 2.0.0 or newer (missing: ${incompatibleStacks["TOPAZ"]?.message}). " +
                        "Move the pin.",
                    incompatibleStacks["TOPAZ"],
                )
                else -> throw IllegalStateException(
                    "[WildAdsSDK] No analytics stack found in this app. The Ads SDK ships neither: the app must declare and " +
                        "initialize its own analytics dependency, either com.beltatia:platform (>= 1.55.0) or " +
                        "com.eldatec.libs:analytics (>= 2.0.0), before constructing WildlifeAdsManager.",
                )
            }
        }

        /**
         * Warms class references for each vendor API the SDK relies on, so
         * linkage failures surface at startup rather than later.
         */
        private fun touchVendorApi(wrapper: IPlatformWrapper) {
            // Return values are discarded; each call exists only to force linkage of that vendor
            // method.
            touch { wrapper.isFirstSession() }
            touch { wrapper.getFirstInstallId() }
            touch { wrapper.getSessionCount() }
            touch { wrapper.getActivateDateTimestamp() }
        }

        /**
         * Catches only Exception. A LinkageError is an Error, so it escapes to build's catch
         * clauses, which skip or report that stack. Ordinary runtime failures from a call are
         * ignored here.
         */
        private inline fun touch(block: () -> Unit) {
            try {
                block()
            } catch (_: Exception) {
            }
        }

        /**
         * Labels match the StackAttempt names; any other implementation yields UNKNOWN.
         */
        fun analyticsStackName(wrapper: IPlatformWrapper): String = when (wrapper) {
            is WLPPlatformWrapper -> "PLATFORM"
            is TFGLegacyWrapper -> "TOPAZ"
            else -> "UNKNOWN"
        }
    }
}
