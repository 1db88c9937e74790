/*
 * Sends one HTTP request with HttpURLConnection and returns its status code and UTF-8 text body as
 * an HttpResponse. Method, timeouts, redirects and headers are set before any body is written.
 */
package com.dorvetia.controller.network

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

class DefaultHttpTransport : HttpTransport {
    @Throws(IOException::class)
    override fun execute(
        method: String,
        url: String,
        headers: Map<String, String>,
        body: String?,
        connectTimeoutMs: Int,
        readTimeoutMs: Int
    ): HttpResponse {
        val connection = URL(url).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = method
            connection.connectTimeout = connectTimeoutMs
            connection.readTimeout = readTimeoutMs
            connection.instanceFollowRedirects = true
            headers.forEach { (key, value) -> connection.setRequestProperty(key, value) }

            // A body is written only for POST, PUT or PATCH; for any other method it is silently
            // dropped.
            if (body != null && method in listOf("POST", "PUT", "PATCH")) {
                connection.doOutput = true
                connection.outputStream.use { out ->
                    out.write(body.toByteArray(Charsets.UTF_8))
                }
            }

            val statusCode = connection.responseCode
            // Non-2xx replies read the error stream, falling back to the input stream when there
            // is none.
            val stream = if (statusCode in 200..299) connection.inputStream else (connection.errorStream ?: connection.inputStream)
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            return HttpResponse(statusCode = statusCode, body = responseBody)
        } finally {
            // Runs even when writing or reading throws, so the connection is always released.
            connection.disconnect()
        }
    }
}
