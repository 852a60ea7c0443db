package com.prinefen.ezledger.core.model

// The names are the mode strings the import paging queries compare against.
enum class FileListMode {
    ALL,
    NORMAL,
    AVAILABLE,
    DUPLICATE,
    MANUAL,
    WAITING_ASSOCIATION,
    LINKED,
}

enum class ImageListMode {
    ALL,
    AVAILABLE,
    PHOTO,
    SCREENSHOT,
    OTHER,
    DUPLICATE,
    MANUAL,
}

enum class MonetaryQueueMode {
    ALL,
    PROCESSING,
    REVIEW,
    RECEIPT,
    WAITING_ASSOCIATION,
    LINKED,
    DUPLICATE,
}
