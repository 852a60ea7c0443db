package com.prinefen.ezledger.domain.ai

import android.content.Context
import java.io.File

/** Preprocessed OCR images kept between attempts, one file or folder per media id under the cache folder. */
object OcrPreprocessCache {
    private const val FOLDER = "ocr_preprocess"

    /** Deletes the cached entries of every media not in [keep]; a name that is no media id goes too. */
    fun trim(context: Context, keep: Set<Long>) {
        File(context.cacheDir, FOLDER).listFiles().orEmpty()
            .filter { it.name.substringBefore('.').toLongOrNull() !in keep }
            .forEach { it.deleteRecursively() }
    }
}
