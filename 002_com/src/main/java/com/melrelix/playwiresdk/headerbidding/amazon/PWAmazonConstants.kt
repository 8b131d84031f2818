/*
 * Event names and payload keys for reporting an Amazon bid request's outcome. Success events carry
 * a response, failure events carry an error.
 */
package com.melrelix.playwiresdk.headerbidding.amazon

internal object PWAmazonConstants {
    const val EVT_AMAZON_REQUEST_SUCCESS = "amazonRequestSuccess"
    const val EVT_AMAZON_REQUEST_SUCCESS_RESPONSE = "response"
    /**
     * Timestamp and duration use the same key strings in both the success and failure payloads.
     */
    const val EVT_AMAZON_REQUEST_SUCCESS_TIMESTAMP = "timestamp"
    const val EVT_AMAZON_REQUEST_SUCCESS_DURATION = "duration"

    const val EVT_AMAZON_REQUEST_FAIL = "amazonRequestFail"
    const val EVT_AMAZON_REQUEST_FAIL_ERROR = "error"
    const val EVT_AMAZON_REQUEST_FAIL_TIMESTAMP = "timestamp"
    const val EVT_AMAZON_REQUEST_FAIL_DURATION = "duration"
}
