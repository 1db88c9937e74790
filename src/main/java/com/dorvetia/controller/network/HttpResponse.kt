/*
 * Holds a reply's numeric status code and its whole body as text.
 */
package com.dorvetia.controller.network

data class HttpResponse(
    val statusCode: Int,
    val body: String
)
