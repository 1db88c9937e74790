/*
 * Abstracts sending one HTTP request with headers, optional body and timeouts, yielding an
 * HttpResponse.
 */
package com.dorvetia.controller.network

import java.io.IOException

interface HttpTransport {
    @Throws(IOException::class)
    fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): HttpResponse
}
