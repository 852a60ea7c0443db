package com.prinefen.ezledger.util

import com.prinefen.ezledger.core.model.MaterialType

/** How files are numbered on cards: a queue position ("No.007", "#7") and a stable file id. */
object FileNumbering {
    fun sequence(n: Long): String = "No." + n.toString().padStart(3, '0')

    fun compactSequence(n: Long): String = "#$n"

    /** The file's own uid, or one made from the media id when it has none. */
    fun canonical(fileUid: String?, mediaId: Long): String =
        fileUid?.takeIf { it.isNotBlank() } ?: ("F" + mediaId.toString().padStart(6, '0'))

    /** "Receipt No.007" with a position, else "Receipt F000042" from the media id. */
    fun typedLabel(label: String, displayNumber: Long?, mediaId: Long): String =
        "$label ${displayNumber?.let(::sequence) ?: canonical(null, mediaId)}"

    /** "票据 F000042": the type's label and the file's own id (the import cards' header). */
    fun typedLabel(type: MaterialType, fileUid: String?, mediaId: Long): String =
        "${type.label} ${canonical(fileUid, mediaId)}"
}
