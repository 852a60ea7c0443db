/*
 * Shrinks an image URI into a JPEG payload for a cloud vision request, carrying Base64 data and a
 * SHA-256 hex digest. encode decodes at each edge size in turn, compresses at each quality, and
 * returns the first result within maxBytes; Encoded builds the payload from those bytes.
 */
package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.graphics.Bitmap
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.security.MessageDigest

object CloudVisionImageEncoder {
    /**
     * Largest first, so the first fit keeps the most detail; each value is passed to
     * BitmapDecoder.decode unchanged.
     */
    private val edges = intArrayOf(1800, 1600, 1400, 1200, 1000, 900)
    /**
     * At edge 1800, a 700000-byte result at quality 82 moves on to 78, 74 and 70 before edge 1600
     * is decoded.
     */
    private val qualities = intArrayOf(82, 78, 74, 70)

    // Tries shrinking edge sizes and JPEG qualities until the encoded image fits in maxBytes.
    fun encode(
        context: Context,
        uriString: String,
        maxBytes: Int = 665600
    ): CloudVisionImagePayload? {
        if (uriString.isBlank()) return null
        var best: Encoded? = null
        for (edge in edges) {
            // A decode failure or a null bitmap skips only this edge.
            val bitmap = runCatching {
                BitmapDecoder.decode(context, uriString, edge)
            }.getOrNull() ?: continue
            try {
                for (quality in qualities) {
                    val bytes = compress(bitmap, quality) ?: continue
                    val candidate = Encoded(bytes, bitmap.width, bitmap.height)
                    if (best == null || bytes.size < best!!.bytes.size) {
                        best = candidate
                    }
                    if (bytes.size <= maxBytes) {
                        return candidate.toPayload()
                    }
                }
            } finally {
                // This also runs after the early return, which is safe here because the payload
                // already holds the bytes, width and height.
                runCatching {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                }
            }
        }
        // The result is null rather than an image larger than maxBytes.
        best?.let { if (it.bytes.size > maxBytes) best = null }
        return best?.toPayload()
    }

    private fun compress(bitmap: Bitmap, quality: Int): ByteArray? {
        val stream = ByteArrayOutputStream()
        val ok = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
        return if (ok) {
            stream.toByteArray()
        } else {
            null
        }
    }

    private data class Encoded(
        val bytes: ByteArray,
        val width: Int,
        val height: Int
    ) {
        /**
         * The digest is lowercase hex, 64 characters; NO_WRAP keeps the Base64 on one line.
         */
        fun toPayload(): CloudVisionImagePayload {
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(bytes)
                .joinToString("") { "%02x".format(it) }
            val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
            return CloudVisionImagePayload(
                imageBase64 = base64,
                width = width,
                height = height,
                inputBytes = bytes.size,
                sha256 = digest
            )
        }
    }
}
