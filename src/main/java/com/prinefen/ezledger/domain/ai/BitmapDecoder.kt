package com.prinefen.ezledger.domain.ai

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri

/**
 * Decodes a content or file URI into a bitmap whose longer edge is at most maxEdge; with [upright] (the "straighten
 * images" setting) it is turned upright by its EXIF tag, else left as stored.
 */
object BitmapDecoder {
    fun decode(context: Context, uriString: String, maxEdge: Int, upright: Boolean = true): Bitmap? {
        val uri = Uri.parse(uriString)
        val resolver = context.contentResolver
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        // A bounds-only decode returns no bitmap; it fills bounds.
        (resolver.openInputStream(uri) ?: return null).use { BitmapFactory.decodeStream(it, null, bounds) }
        val longEdge = maxOf(bounds.outWidth, bounds.outHeight)
        if (longEdge <= 0) return null
        var sampleSize = 1
        while (longEdge / (sampleSize * 2) >= maxEdge) sampleSize *= 2
        val sampled = resolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sampleSize })
        } ?: return null
        val rotation = if (!upright) 0 else runCatching {
            when (resolver.openInputStream(uri)?.use { ExifInterface(it).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0) }) {
                ExifInterface.ORIENTATION_ROTATE_90 -> 90
                ExifInterface.ORIENTATION_ROTATE_180 -> 180
                ExifInterface.ORIENTATION_ROTATE_270 -> 270
                else -> 0
            }
        }.getOrDefault(0)
        val scale = minOf(1f, maxEdge.toFloat() / maxOf(sampled.width, sampled.height))
        if (scale == 1f && rotation == 0) return sampled
        val matrix = Matrix().apply {
            postScale(scale, scale)
            postRotate(rotation.toFloat())
        }
        return Bitmap.createBitmap(sampled, 0, 0, sampled.width, sampled.height, matrix, true).also {
            if (it !== sampled) sampled.recycle()
        }
    }
}
