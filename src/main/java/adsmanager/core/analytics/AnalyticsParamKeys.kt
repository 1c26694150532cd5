/*
 * Gathers the string keys that analytics code uses for event parameters into one stateless object,
 * grouped by header comments into timing, ad, listener, initialization, waterfall, error, cache,
 * context, memory, strategy, config and bid floor sets. Every member is a const val, so the
 * compiler copies the literal into each use site, and callers pick up a changed value only when
 * they are recompiled. The string value, not the constant name, is what lands in any map keyed by
 * it, so renaming a constant is harmless while editing a value changes the key that readers must
 * look for. Most values are snake_case; exceptions are marked below.
 */
package adsmanager.core.analytics

/**
 * Centralized parameter keys for analytics events.
 * This ensures consistency across all analytics tracking code.
 */
object AnalyticsParamKeys {
    // Common parameters
    const val TIMESTAMP = "timestamp"
    const val USER_CONSENT = "user_consent"
    const val CONSENT_CHANGED = "consent_changed"
    /**
     * Cache and floor retries have their own keys, CACHE_RETRY_COUNT and FLOOR_RETRY_COUNT, so a
     * count written under one of the three retry keys is not found under the others.
     */
    const val RETRY_COUNT = "retry_count"
    
    // Time-related parameters
    const val MILLISECONDS_SINCE_VIEW_START = "milliseconds_since_view_start"
    /**
     * Each MILLISECONDS_SINCE_ key holds an elapsed time in milliseconds;
     * BannerViewOpportunity.millisecondsSinceStart returns a Long of this kind, for example 1500
     * when the opportunity was built 1.5 seconds earlier.
     */
    const val MILLISECONDS_SINCE_LAST_BANNER_IMPRESSION = "milliseconds_since_last_banner_impression"
    const val MILLISECONDS_SINCE_LAST_IMPRESSION_IN_APP = "milliseconds_since_last_impression_in_app"
    const val MILLISECONDS_SINCE_LAST_IMPRESSION_CONCURRENT = "milliseconds_since_last_impression_concurrent"
    const val MILLISECONDS_SINCE_CACHE_FIRST_START = "milliseconds_since_cache_first_start"
    const val MILLISECONDS_SINCE_CACHE_LAST_START = "milliseconds_since_cache_last_start"
    const val MILLISECONDS_SINCE_INITIALIZATION_START = "milliseconds_since_initialization_start"
    const val MILLISECONDS_SINCE_INITIALIZATION_SUCCESS = "milliseconds_since_initialization_success"
    const val MILLISECONDS_SINCE_OPPORTUNITY_START = "milliseconds_since_opportunity_start"
    
    // Ad-related parameters
    const val AD_NETWORK = "ad_network"
    /**
     * Name and value differ: code using AD_UNIT writes the key provider_placement_id, so searching
     * for ad_unit will not find values stored through this constant.
     */
    const val AD_UNIT = "provider_placement_id"
    const val CURRENCY = "currency"
    const val REVENUE = "revenue"
    const val ECPM_BASE = "ecpm_base"
    /**
     * AnalyticsSummedAd carries an ecpmMultiplier field, held as a string with default 1.0, that
     * matches this key.
     */
    const val ECPM_MULTIPLIER = "ecpm_multiplier"
    const val ADNET_MULTIPLIER = "adnet_multiplier"
    const val CREATIVE_MULTIPLIER = "creative_multiplier"
    const val ADS_CLEARED_COUNT = "ads_cleared_count"
    const val PLACEMENT = "placement"
    const val PLACEMENT_AD_TYPE = "placement_ad_type"
    const val PROVIDER = "provider"

    // Listener parameters
    const val VIEWABILITY_FLAGS = "viewability_flags"
    /**
     * Creative ids also have lp_, max_ and x3m_ keys; each is a separate key, so one id can be
     * stored under several names without clashing.
     */
    const val CREATIVE_ID = "creative_id"
    /**
     * Keys from here through LP_CREATIVE_ID share the lp_ prefix, which keeps them apart from
     * unprefixed keys such as REVENUE, AD_NETWORK and CREATIVE_ID.
     */
    const val LP_PRECISION = "lp_precision"
    const val LP_AB = "lp_ab"
    const val LP_AUCTION_ID = "lp_auction_id"
    const val LP_CONVERSION_VALUE = "lp_conversion_value"
    const val LP_COUNTRY = "lp_country"
    const val LP_ENCRYPTED_CPM = "lp_encrypted_cpm"
    /**
     * Unlike its neighbours, this value is camelCase and has no lp_ prefix, so it must be matched
     * exactly as isRTB.
     */
    const val IS_RTB = "isRTB"
    const val LP_INSTANCE_ID = "lp_instance_id"
    const val LP_INSTANCE_NAME = "lp_instance_name"
    const val LP_AD_NETWORK = "lp_ad_network"
    const val LP_REVENUE = "lp_revenue"
    const val LP_SEGMENT_NAME = "lp_segment_name"
    const val LP_AD_SIZE = "lp_ad_size"
    const val LP_PLACEMENT_NAME = "lp_placement_name"
    const val LP_AD_FORMAT = "lp_ad_format"
    const val LP_AD_ID = "lp_ad_id"
    const val LP_AD_UNIT_NAME = "lp_ad_unit_name"
    const val LP_CREATIVE_ID = "lp_creative_id"
    const val LOAD_TRIGGER = "load_trigger"

    // Initialization parameters
    const val INIT_DURATION = "initialization_duration"
    const val ERROR_CODE = "error_code"
    /**
     * The IMPRESSION_TRIGGER_REVENUE and IMPRESSION_TRIGGER_DISPLAY_FALLBACK constants near the
     * end are listed as values for this key, not as keys themselves.
     */
    const val IMPRESSION_TRIGGER = "impression_trigger"
    const val FORCE_CLOSE_SHOWN = "force_close_shown"
    const val FORCE_CLOSE_CLICKED = "force_close_clicked"
    /**
     * Counted in seconds, unlike the millisecond keys, so a delay held as 5000 ms is stored here
     * as 5.
     */
    const val FORCE_CLOSE_DELAY_SECONDS = "force_close_delay_seconds"
    
    // Network waterfall parameters
    const val MAX_WATERFALL = "max_waterfall"
    const val MAX_NETWORK_PLACEMENT = "max_network_placement"
    const val MAX_WATERFALL_NAME = "max_waterfall_name"
    const val MAX_WATERFALL_TEST_NAME = "max_waterfall_test_name"
    /**
     * Latency in milliseconds, marked by the _ms suffix rather than the MILLISECONDS_ prefix used
     * in the time group.
     */
    const val MAX_WATERFALL_LATENCY_MS = "max_waterfall_latency_ms"
    const val MAX_AD_UNIT_ID = "max_ad_unit_id"
    const val MAX_FORMAT = "max_format"
    const val MAX_PLACEMENT = "max_placement"
    const val MAX_NETWORK_NAME = "max_network_name"
    const val MAX_DSP_NAME = "max_dsp_name"
    const val MAX_CREATIVE_ID = "max_creative_id"
    const val MAX_REVENUE = "max_revenue"
    const val MAX_REVENUE_PRECISION = "max_revenue_precision"

    // Error-related parameters
    const val ERROR_DESCRIPTION = "error_description"
    const val FAILURE_REASON = "failure_reason"
    const val FLOOR_RETRY_COUNT = "floor_retry_count"
    
    // Mediation-related parameters
    const val MEDIATION_INIT_DURATION = "mediation_initialization_duration"

    // Config fetch parameters
    const val FETCH_DURATION = "fetch_duration"
    const val SUCCESS = "success"

    // Cache-related parameters
    const val CACHE_ATTEMPT_ID = "cache_attempt_id"
    const val CACHE_STRATEGY = "cache_strategy"
    const val CACHE_RETRY_COUNT = "cache_retry_count"
    const val ERROR_SOURCE = "error_source"
    const val OPPORTUNITY_ID = "opportunity_id"
    
    // Analytics context parameters
    const val FIU = "first_install_id"
    const val PLATFORM = "platform"
    const val RUNTIME_ID = "runtime_id"
    const val ANALYTICS_STACK = "analytics_stack"
    const val MEDIATION = "mediation"
    const val WEBVIEW_VERSION = "webview_version"
    const val WILD_ADS_SDK_VERSION = "wild_ads_sdk_version"
    const val PLAYER_ID = "player_id"
    
    /**
     * Backoff delay is in milliseconds and the four memory keys below are in megabytes, so byte
     * counts must be converted before they are stored.
     */
    const val BACKOFF_DELAY_MS = "backoff_delay_ms"
    const val FREE_MEMORY_MB = "free_memory_mb"
    const val TOTAL_MEMORY_MB = "total_memory_mb"
    const val USED_MEMORY_MB = "used_memory_mb"
    const val MEMORY_THRESHOLD_MB = "memory_threshold_mb"
    
    // SDK configuration parameters
    const val APS_STATE = "aps_state"
    const val APS_APP_KEY_PRESENT = "aps_app_key_present"
    const val APS_TEST_MODE = "aps_test_mode"
    const val APS_SLOTS_CONFIGURED = "aps_slots_configured"
    /**
     * Both name and casing stand out: the value is camelCase sdkVersion, and it is a separate key
     * from WILD_ADS_SDK_VERSION in the context group.
     */
    const val MEDIATION_SDK_VERSION = "sdkVersion"
    
    // X3M parameters
    const val X3M_AD_FORMAT = "x3m_ad_format"
    const val X3M_AD_SPACE = "x3m_ad_space"
    const val X3M_CREATIVE_ID = "x3m_creative_id"
    const val X3M_CURRENCY = "x3m_currency"
    const val X3M_IMPRESSION_ID = "x3m_impression_id"
    const val X3M_NETWORK_NAME = "x3m_network_name"
    const val X3M_PLACEMENT_ID = "x3m_placement_id"
    const val X3M_PRECISION = "x3m_precision"
    const val X3M_REVENUE = "x3m_revenue"
    const val X3M_SEGMENT_ID = "x3m_segment_id"
    const val X3M_SUB_NETWORK_NAME = "x3m_sub_network_name"
    const val X3M_USED_MEDIATION = "x3m_used_mediation"
    const val X3M_WATERFALL_ID = "x3m_waterfall_id"
    
    // Placement parameters
    const val TYPE = "type"
    
    const val UNIT_ATTEMPT_SEQ = "unit_attempt_seq"
    
    const val SESSION_BANNER_VIEWS = "session_banner_views"
    const val LAST_AD_IMPRESSION_COUNT = "last_ad_impression_count"
    const val TOTAL_AD_IMPRESSION_COUNT = "total_ad_impression_count"

    // Impression state parameters
    const val PLACEMENT_STRATEGY_STATE = "placement_strategy_state"
    /**
     * Strategy keys come as state and revenue pairs; the swap and back-to-back groups below repeat
     * that pairing and keep the swap_ and back_to_back_ prefixes parallel in the blocked and
     * config groups as well.
     */
    const val PLACEMENT_STRATEGY_REVENUE = "placement_strategy_revenue"

    // Swap and back-to-back state parameters
    const val SWAP_STATE = "swap_state"
    const val SWAP_REVENUE = "swap_revenue"
    const val BACK_TO_BACK_STATE = "back_to_back_state"
    const val BACK_TO_BACK_REVENUE = "back_to_back_revenue"
    
    // Blocked analytics parameters
    const val SWAP_BLOCKED_NETWORK = "swap_blocked_network"
    const val SWAP_BLOCKED_TERM = "swap_blocked_term"
    const val BACK_TO_BACK_BLOCKED_NETWORK = "back_to_back_blocked_network"
    const val BACK_TO_BACK_BLOCKED_TERM = "back_to_back_blocked_term"

    // Selected Strategy parameters
    const val LAST_IMPRESSION_SELECTED_STRATEGY = "last_impression_selected_strategy"
    const val SELECTED_STRATEGY = "selected_strategy"
    const val LAST_IMPRESSION_AD_TYPE = "last_impression_ad_type"
    
    // Strategy configuration parameters
    const val SWAP_CONFIG_MODE = "swap_config_mode"
    const val SWAP_CONFIG_FIXED_THRESHOLD = "swap_config_fixed_threshold"
    const val SWAP_CONFIG_PERCENTAGE_THRESHOLD = "swap_config_percentage_threshold"
    const val BACK_TO_BACK_CONFIG_MODE = "back_to_back_config_mode"
    const val BACK_TO_BACK_CONFIG_FIXED_THRESHOLD = "back_to_back_config_fixed_threshold"
    const val BACK_TO_BACK_CONFIG_PERCENTAGE_THRESHOLD = "back_to_back_config_percentage_threshold"
    
    // Config fetch trigger parameter
    const val CONFIG_FETCH_TRIGGER = "config_fetch_trigger"
    
    // Config value parameters
    const val CONFIG_VALUE = "config_value"
    const val CONFIG_SOURCE = "config_source"
    const val CONFIG_SIZE = "config_size"
    const val CONFIG_FIELD = "config_field"
    
    // Impression trigger constants
    const val IMPRESSION_TRIGGER_REVENUE = "revenue"
    const val IMPRESSION_TRIGGER_DISPLAY_FALLBACK = "display_fallback"
    
    // Phased mode parameter
    const val PHASED_MODE = "phased_mode"
    
    // Show wait parameters
    const val SHOW_WAIT_MAX_MS = "show_wait_max_ms"
    
    // Bid floor algorithm parameters
    const val BID_FLOOR_ALGORITHM = "bid_floor_algorithm"
    /**
     * All bid floor settings share the bid_floor_ prefix; the bare BID_FLOOR key below is a
     * separate entry from every one of them.
     */
    const val BID_FLOOR_ENABLED = "bid_floor_enabled"
    const val BID_FLOOR_CORRIDOR_VALUES = "bid_floor_corridor_values"
    const val BID_FLOOR_DYNAMIC_GAIN = "bid_floor_dynamic_gain"
    const val BID_FLOOR_DYNAMIC_DECAY = "bid_floor_dynamic_decay"
    const val BID_FLOOR_DYNAMIC_MAX_RETRIES = "bid_floor_dynamic_max_retries"
    const val BID_FLOOR_ECPM_USER_FLOOR_ENABLED = "bid_floor_ecpm_user_floor_enabled"
    const val BID_FLOOR_ECPM_USER_FLOOR_PERCENTILE = "bid_floor_ecpm_user_floor_percentile"
    const val BID_FLOOR_ECPM_USER_FLOOR_LIST_SIZE = "bid_floor_ecpm_user_floor_list_size"
    const val BID_FLOOR_ECPM_USER_FLOOR_MIN_HISTORY = "bid_floor_ecpm_user_floor_min_history"
    const val BID_FLOOR_ECPM_USER_FLOOR_MIN_SHOW_PERCENTAGE = "bid_floor_ecpm_user_floor_min_show_percentage"
    const val BID_FLOOR_CORRIDOR_OPTIMIZE_ENABLED = "bid_floor_corridor_optimize_enabled"
    const val BID_FLOOR_HISTORY = "bid_floor_history"
    const val BID_FLOOR_DEFAULT_PREVIOUS_SESSION_FALLBACK = "bid_floor_default_previous_session_fallback"
    const val BID_FLOOR_BASE_ECPM_CALCULATION = "bid_floor_base_ecpm_calculation"
    const val BID_FLOOR = "bid_floor"
    const val BID_FLOOR_ALLOW_ZERO = "bid_floor_allow_zero"
    const val BID_FLOOR_STATIC_FALLBACK_ENABLED = "bid_floor_static_fallback_enabled"
    
    // Banner dimensions parameters
    const val BANNER_WIDTH = "banner_width"
    const val BANNER_HEIGHT = "banner_height"
    const val BANNER_ADAPTIVE = "banner_adaptive"
    
    // APS Bid parameters
    const val APS_BID_RESULT = "aps_bid_result"
    const val APS_BID_ERROR = "aps_bid_error"
    /**
     * Latency in milliseconds, per the _ms suffix.
     */
    const val APS_BID_LATENCY_MS = "aps_bid_latency_ms"
}
