package com.melrelix.playwiresdk.misc

internal interface HTTPClient {
    /**
     * Throws when the request fails or the status is not 2xx.
     */
    suspend fun sendRequest(url: String, method: HTTPMethod, body: String?, headers: Map<String, String>?)
}
