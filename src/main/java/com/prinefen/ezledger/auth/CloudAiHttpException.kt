package com.prinefen.ezledger.auth

import java.io.IOException

/**
 * A non-2xx answer of the vendor's AI endpoints: the HTTP status, the Retry-After seconds (0 when
 * the server named none) and the server's message, which is also the exception's message.
 */
class CloudAiHttpException(
    val statusCode: Int,
    val retryAfterSeconds: Long,
    val backendMessage: String,
) : IOException(backendMessage) {
    val status: Int get() = statusCode
}
