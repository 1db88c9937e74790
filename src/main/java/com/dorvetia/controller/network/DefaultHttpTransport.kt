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
        val client = URL(url).openConnection() as HttpURLConnection
        try {
            client.requestMethod = method
            client.connectTimeout = connectTimeoutMs
            client.readTimeout = readTimeoutMs
            client.instanceFollowRedirects = true
            headers.forEach { (key, value) -> client.setRequestProperty(key, value) }

            // A body is written only for these exact uppercase methods. For any other method it is
            // ignored.
            if (body != null && method in listOf("POST", "PUT", "PATCH")) {
                client.doOutput = true
                client.outputStream.use { out ->
                    out.write(body.toByteArray(Charsets.UTF_8))
                }
            }

            val statusCode = client.responseCode
            // For non-2xx statuses the error stream is read first. It falls back to the input
            // stream, which can throw IOException here.
            val stream = if (statusCode in 200..299) client.inputStream else (client.errorStream ?: client.inputStream)
            // A missing stream yields an empty body rather than null.
            val responseBody = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()

            return HttpResponse(statusCode = statusCode, body = responseBody)
        } finally {
            // Runs on both success and exception paths.
            client.disconnect()
        }
    }
}
