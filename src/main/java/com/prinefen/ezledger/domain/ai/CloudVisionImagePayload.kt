package com.prinefen.ezledger.domain.ai

/** A JPEG made by [CloudVisionImageEncoder] for the document AI request's vision_image. */
data class CloudVisionImagePayload(
    val imageBase64: String,
    val width: Int,
    val height: Int,
    val inputBytes: Int,
    val sha256: String,
    val mimeType: String = "image/jpeg",
    val detail: String = "high"
) {
    val byteCount: Int get() = inputBytes

    fun dataUrl(): String = "data:$mimeType;base64,$imageBase64"
}
