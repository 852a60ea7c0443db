package com.prinefen.ezledger.domain.model

import com.prinefen.ezledger.core.model.MediaKind

/** Which media kinds the import screen shows in this session; a hidden kind's tab lists nothing. */
data class ImportUiSessionState(
    val hiddenKinds: Set<MediaKind> = emptySet(),
) {
    fun isVisible(kind: MediaKind): Boolean = kind !in hiddenKinds
}
