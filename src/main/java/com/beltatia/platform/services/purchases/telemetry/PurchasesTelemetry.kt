/*
 * Times purchase-related operations (product loading, purchase queries, receipts-verifier requests
 * and purchase flows) and reports each duration in milliseconds to a Telemetry histogram. Each
 * running measurement is a TelemetryMetric kept in the metrics map under a key: a fixed identifier
 * for loads and queries, the transaction id for receipts-verifier requests and the SKU for
 * purchase flows. A prepare call stamps the start time, optional increase calls count retries, and
 * a send call replaces the tags, adds bucketed counts and observes the elapsed time. The whole map
 * is stored as JSON in SharedPreferences whenever a receipts-verifier or purchase-flow entry is
 * prepared or retried, and it is reloaded on construction. setupTelemetry must be called so the
 * histograms get created once telemetry is ready.
 */
package com.beltatia.platform.services.purchases.telemetry

import android.content.SharedPreferences
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.beltatia.platform.core.telemetry.Telemetry
import com.beltatia.platform.core.telemetry.TelemetryMetric
import com.beltatia.platform.services.purchases.PurchaseErrorType
import java.util.concurrent.ConcurrentHashMap

class PurchasesTelemetry(
    private val sharedPreferences: SharedPreferences,
    private val gson: Gson,
) {

    /**
     * A var because loadMetricsCache replaces it wholesale. Sending never removes an entry, so a
     * later send without a new prepare measures from the old start time.
     */
    private var metrics: MutableMap<String, TelemetryMetric> = mutableMapOf()

    companion object {
        // Metric Names
        const val SKU_LOAD_DURATION_METRIC = "wildlife.platform.sdk.purchases.sku.load_duration"
        const val RV_REQUEST_DURATION_METRIC = "wildlife.platform.sdk.purchases.receipts_verifier.request_duration"
        const val PURCHASE_FLOW_DURATION_METRIC = "wildlife.platform.sdk.purchases.flow_duration"
        const val QUERY_PURCHASES_DURATION_METRIC = "wildlife.platform.sdk.purchases.query.purchases.duration"

        // Internal Metric Identifiers
        const val LOAD_SKUS_METRIC_IDENTIFIER = "LOAD_SKUS"
        const val QUERY_PURCHASES_METRIC_IDENTIFIER = "QUERY_PURCHASES"

        // Metrics Data Key
        const val METRICS_DATA_KEY = "PURCHASES_TELEMETRY_DATA_KEY"
    }

    /**
     * Runs before any prepare call, so entries cached by an earlier process are available to the
     * first send.
     */
    init {
        loadMetricsCache()
    }

    /**
     * Histogram creation waits until Telemetry invokes the registered callback.
     */
    fun setupTelemetry() {
        // Histograms are registered once telemetry has been set up
        Telemetry.registerSetupCallback { registerHistograms() }
    }

    /**
     * Every boundary is in milliseconds, matching the "ms" unit, and the metric names must equal
     * those used by the send methods. Three histograms share the 10 ms to 10 s buckets; only the
     * purchase flow uses the wider list.
     */
    internal fun registerHistograms() {
        // Define default latency buckets
        val latencyBoundaries = listOf(10.0, 25.0, 50.0, 100.0, 200.0, 300.0, 400.0, 500.0, 600.0, 700.0, 800.0, 900.0,
            1000.0, 1100.0, 1200.0, 1300.0, 1400.0, 1500.0, 2000.0, 2500.0, 3000.0, 5000.0, 7500.0, 10000.0)
        // Define default purchase flow latency buckets (from 1 second to 1000 seconds)
        val purchaseFlowLatencyBoundaries = listOf(1000.0, 2000.0, 3000.0, 5000.0, 10000.0, 15000.0, 25000.0, 50000.0, 75000.0,
            100000.0, 200000.0, 300000.0, 400000.0, 500000.0, 1000000.0)

        Telemetry.createHistogram(
            metricName = SKU_LOAD_DURATION_METRIC,
            metricDescription = "Latency for fetching products from the Apple/Google stores",
            metricUnit = "ms",
            boundaries = latencyBoundaries,
        )

        Telemetry.createHistogram(
            metricName = RV_REQUEST_DURATION_METRIC,
            metricDescription = "Latency for calls to Receipts Verifier",
            metricUnit = "ms",
            boundaries = latencyBoundaries,
        )

        Telemetry.createHistogram(
            metricName = PURCHASE_FLOW_DURATION_METRIC,
            metricDescription = "Duration from activating the Buy button to a purchase result",
            metricUnit = "ms",
            boundaries = purchaseFlowLatencyBoundaries,
        )

        Telemetry.createHistogram(
            metricName = QUERY_PURCHASES_DURATION_METRIC,
            metricDescription = "Duration for querying purchases from the Google store",
            metricUnit = "ms",
            boundaries = latencyBoundaries,
        )
    }

    /**
     * Overwrites any earlier load entry, resetting retries to zero and the start time to now.
     */
    fun prepareLoadProductMetric() {
        metrics[LOAD_SKUS_METRIC_IDENTIFIER] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
        )
    }

    /**
     * Does nothing when no load entry exists.
     */
    fun increaseLoadProductMetricRetries() {
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: return
        metric.retries++
    }

    /**
     * Counts are bucketed to limit tag values, e.g. 7 invalid SKUs is tagged "5-9".
     */
    fun sendLoadProductSuccessMetric(invalidSkusCount: Int) {
        sendLoadProductMetric(
            mapOf(
                "success" to "true",
                "invalid_skus_count" to reduceNumberCardinality(invalidSkusCount),
            )
        )
    }

    fun sendLoadProductErrorMetric(errorMessage: String, invalidSkusCount: Int) {
        sendLoadProductMetric(
            mapOf(
                "success" to "false",
                "invalid_skus_count" to reduceNumberCardinality(invalidSkusCount),
                "error_reason" to errorMessage,
            )
        )
    }

    fun prepareQueryPurchasesMetric() {
        metrics[QUERY_PURCHASES_METRIC_IDENTIFIER] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
        )
    }

    fun sendQueryPurchasesSuccessMetric(purchasesCount: Int) {
        sendQueryPurchasesMetric(
            mapOf(
                "success" to "true",
                "purchases_count" to reduceNumberCardinality(purchasesCount),
            )
        )
    }

    fun sendQueryPurchasesErrorMetric(errorMessage: String) {
        sendQueryPurchasesMetric(
            mapOf(
                "success" to "false",
                "error_reason" to errorMessage,
            )
        )
    }

    /**
     * Without a prepared entry, a new metric stamped now is used, so the observed duration is
     * close to zero. Clearing first drops tags left on the same object by an earlier send; query
     * metrics carry no retry tag.
     */
    private fun sendQueryPurchasesMetric(tags: Map<String, String>) {
        val metric = metrics[QUERY_PURCHASES_METRIC_IDENTIFIER] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
        )

        val metricTags = metric.tags
        metricTags.clear()
        metricTags.putAll(tags)

        sendMetric(QUERY_PURCHASES_DURATION_METRIC, metric)
    }

    /**
     * Same flow as sendQueryPurchasesMetric, plus retry_attempts, e.g. 2 retries becomes "2" and
     * 12 becomes "10-19".
     */
    private fun sendLoadProductMetric(tags: Map<String, String>) {
        val metric = metrics[LOAD_SKUS_METRIC_IDENTIFIER] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
        )

        val metricTags = metric.tags
        metricTags.clear()
        metricTags.putAll(tags)
        metricTags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(SKU_LOAD_DURATION_METRIC, metric)
    }

    /**
     * Carries over the retry count of an existing entry for this transaction while restarting the
     * clock, so retries accumulate across repeated prepares. The entry is persisted, so a request
     * resumed after a restart keeps its count.
     */
    fun prepareRVMetric(transactionId: String) {
        val previousRetries = metrics[transactionId]?.retries ?: 0
        metrics[transactionId] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
            retries = previousRetries,
        )

        saveMetricsCache()
    }

    /**
     * Does nothing for an unknown transaction id; otherwise the new count is persisted.
     */
    fun increaseRVMetricRetries(transactionId: String) {
        val metric = metrics[transactionId] ?: return
        metric.retries++

        saveMetricsCache()
    }

    fun sendRVSuccessMetric(transactionId: String) {
        sendRVMetric(
            transactionId = transactionId,
            tags = mapOf("success" to "true")
        )
    }

    fun sendRVErrorMetric(transactionId: String, errorMessage: String) {
        sendRVMetric(
            transactionId = transactionId,
            tags = mapOf(
                "success" to "false",
                "error_reason" to errorMessage,
            )
        )
    }

    /**
     * A send without a prepared entry, including one cached from an earlier process, measures from
     * now and tags zero retries.
     */
    private fun sendRVMetric(transactionId: String, tags: Map<String, String>) {
        val metric = metrics[transactionId] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
        )

        val metricTags = metric.tags
        metricTags.clear()
        metricTags.putAll(tags)
        metricTags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(RV_REQUEST_DURATION_METRIC, metric)
    }

    /**
     * Unlike prepareRVMetric, this resets retries to zero for the SKU.
     */
    fun preparePurchaseFlowMetric(sku: String) {
        metrics[sku] = TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
        )
        saveMetricsCache()
    }

    fun increasePurchaseFlowMetricRetries(sku: String) {
        val metric = metrics[sku] ?: return
        metric.retries++
        saveMetricsCache()
    }

    fun sendPurchaseFlowSuccessMetric(sku: String) {
        sendPurchaseFlowMetric(
            productId = sku,
            tags = mapOf("success" to "true")
        )
    }

    fun sendPurchaseFlowErrorMetric(sku: String, errorMessage: String) {
        // errorMessage must be the exact name of a PurchaseErrorType constant; otherwise valueOf
        // throws IllegalArgumentException. The constant is then mapped to a short label.
        val cleanErrorMessage = getPurchaseFlowErrorMessage(PurchaseErrorType.valueOf(errorMessage))
        sendPurchaseFlowMetric(
            productId = sku,
            tags = mapOf(
                "success" to "false",
                "error_reason" to cleanErrorMessage,
            )
        )
    }

    private fun sendPurchaseFlowMetric(productId: String, tags: Map<String, String>) {
        val metric = metrics[productId] ?: TelemetryMetric(
            tags = ConcurrentHashMap(),
            initialTimestamp = System.currentTimeMillis(),
        )

        val metricTags = metric.tags
        metricTags.clear()
        metricTags.putAll(tags)
        metricTags["retry_attempts"] = reduceNumberCardinality(metric.retries)

        sendMetric(PURCHASE_FLOW_DURATION_METRIC, metric)
    }

    private fun sendMetric(
        metricName: String,
        metric: TelemetryMetric,
    ) {
        // Uses wall-clock milliseconds because a start time loaded from SharedPreferences came
        // from another process.
        val duration = System.currentTimeMillis() - metric.initialTimestamp
        Telemetry.observeHistogram(
            metricName = metricName,
            value = duration.toDouble(),
            tags = metric.tags,
        )
    }

    private fun getPurchaseFlowErrorMessage(error: PurchaseErrorType): String {
        // Error types not listed here are all reported as "PaymentFailed".
        return when(error) {
            PurchaseErrorType.USER_CANCELED -> "UserCancelled"
            PurchaseErrorType.PURCHASE_PENDING -> "PurchasePending"
            PurchaseErrorType.RECEIPT_FAILED_TO_VALIDATE -> "ReceiptValidationFailed"
            PurchaseErrorType.RECEIPT_INVALID -> "InvalidReceipt"
            else -> "PaymentFailed"
        }
    }

    /**
     * Maps a count to a bounded set of tag values: 0 to 4 keep their value, e.g. 3 gives "3", 12
     * gives "10-19" and 250 gives "100+".
     */
    private fun reduceNumberCardinality(number: Int): String {
        return when {
            number in 0 until 5 -> number.toString()
            number in 5 until 10 -> "5-9"
            number in 10 until 20 -> "10-19"
            number in 20 until 50 -> "20-49"
            number in 50 until 100 -> "50-99"
            else -> "100+"
        }
    }

    /**
     * Any exception while reading or parsing leaves an empty map, which is then written back,
     * replacing the stored data.
     */
    private fun loadMetricsCache() {
        try {
            val typeToken = object : TypeToken<MutableMap<String, TelemetryMetric>>() {}.type
            val data = sharedPreferences.getString(METRICS_DATA_KEY, "")
            metrics = gson.fromJson(data, typeToken)
        } catch (e: Exception) {
            // If we have issues loading data we create an empty metrics collector.
            metrics = mutableMapOf()
            saveMetricsCache()
        }
    }

    private fun saveMetricsCache() {
        with(sharedPreferences.edit()) {
            // toMap serializes a snapshot of the map; apply writes the change to disk
            // asynchronously.
            putString(METRICS_DATA_KEY, gson.toJson(metrics.toMap()))
            apply()
        }
    }
}
