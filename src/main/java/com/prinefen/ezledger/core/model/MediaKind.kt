/*
 * Eleven kinds of media file, from images to archives, ending with OTHER.
 */
package com.prinefen.ezledger.core.model

enum class MediaKind {
    IMAGE,
    RECEIPT,
    VIDEO,
    PDF,
    WORD,
    EXCEL,
    POWERPOINT,
    DOCUMENT,
    EMAIL,
    ARCHIVE,
    OTHER,
}
