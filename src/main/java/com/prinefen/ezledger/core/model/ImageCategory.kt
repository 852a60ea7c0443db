/*
 * Image categories, starting from unclassified.
 */
package com.prinefen.ezledger.core.model

enum class ImageCategory {
    UNCLASSIFIED,
    SCREENSHOT,
    RECEIPT,
    PHOTO,
    OTHER,
}
