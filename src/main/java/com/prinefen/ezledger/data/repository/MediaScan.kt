package com.prinefen.ezledger.data.repository

import android.net.Uri
import com.prinefen.ezledger.core.model.CandidateState
import com.prinefen.ezledger.core.model.MediaKind
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.domain.model.ScannedMedia
import java.security.MessageDigest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Indexes the device's media into media_file (ScanWorker). Every scan writes the rows that are new
 * or changed, follows files that moved (same kind, size and name under a new MediaStore id), and
 * leaves import to the user: scanned rows stay unimported. A full scan refreshes every seen row and
 * then marks the tracked rows it did not see as missing. Nothing is marked when MediaStore could not
 * be read. Returns the number of rows added or changed.
 */
internal suspend fun EzLedgerRepository.scanMediaStore(forceFull: Boolean): Int = withContext(Dispatchers.IO) {
    val startedAt = System.currentTimeMillis()
    val items = scanner.scan() ?: return@withContext 0
    val sessionId = database.scanSessionDao().insert(ScanSessionEntity(sessionType = "SCAN", startedAt = startedAt))
    val changed = indexScanned(items, sessionId, startedAt, refreshAll = forceFull)
    if (forceFull) {
        mediaDao.markUnseenMediaStoreSourcesMissing(sessionId, System.currentTimeMillis(), startedAt)
    }
    changed
}

/**
 * Indexes the media behind changed MediaStore URIs (IncrementalScanWorker): a URI that still
 * resolves is indexed like a scanned row, one that no longer does marks its row missing.
 */
internal suspend fun EzLedgerRepository.scanChangedMedia(uriTexts: List<String>): Int = withContext(Dispatchers.IO) {
    if (uriTexts.isEmpty()) return@withContext 0
    val now = System.currentTimeMillis()
    val sessionId = database.scanSessionDao().insert(ScanSessionEntity(sessionType = "SCAN", startedAt = now))
    val present = ArrayList<ScannedMedia>()
    var changed = 0
    for (text in uriTexts.distinct()) {
        val item = scanner.resolve(Uri.parse(text))
        if (item != null && item.sourceStableId.isNotEmpty() && item.kind != MediaKind.OTHER) {
            present += item
        } else if (item == null) {
            mediaDao.getByAnySourceUris(listOf(text))
                .filter { !it.isDeleted && it.trackedByScan && it.sourceState != "MISSING" }
                .forEach { changed += mediaDao.markSourceMissingById(it.id, now) }
        }
    }
    changed + indexScanned(present, sessionId, now, refreshAll = false)
}

private suspend fun EzLedgerRepository.indexScanned(
    items: List<ScannedMedia>,
    sessionId: Long,
    now: Long,
    refreshAll: Boolean,
): Int {
    val seenIds = items.mapTo(HashSet()) { it.sourceStableId }
    val known = items.map { it.sourceStableId }.chunked(500)
        .flatMap { mediaDao.getBySourceStableIds(it) }
        .associateBy { it.sourceStableId }
    val fresh = ArrayList<MediaFileEntity>()
    var changed = 0
    for (item in items) {
        val row = known[item.sourceStableId]
            ?: mediaDao.sourceMoveCandidates(item.kind, item.sizeBytes, item.displayName, sessionId, item.sourceStableId, item.uri, 4)
                .firstOrNull { it.sourceStableId !in seenIds && !it.isDeleted }
        when {
            row == null -> fresh += scannedEntity(item, sessionId, now)
            // A file the user deleted in the app stays deleted while its source is still there.
            row.isDeleted -> Unit
            refreshAll || row.differsFrom(item) -> {
                if (row.differsFrom(item)) changed++
                mediaDao.refreshScannedSource(
                    id = row.id,
                    sourceStableId = item.sourceStableId,
                    sourceUri = item.uri,
                    displayName = item.displayName,
                    mimeType = item.mimeType,
                    kind = if (row.manualKindOverride) row.kind else item.kind,
                    sizeBytes = item.sizeBytes,
                    sourceCreatedAt = item.createdAt,
                    relativePath = item.relativePath,
                    seenAt = now,
                    scanId = sessionId,
                    trackedByScan = true,
                )
            }
        }
    }
    fresh.chunked(200).forEach { chunk -> changed += mediaDao.insertIgnore(chunk).count { it > 0 } }
    return changed
}

private fun MediaFileEntity.differsFrom(item: ScannedMedia): Boolean =
    sourceStableId != item.sourceStableId || sourceUri != item.uri || displayName != item.displayName ||
        mimeType != item.mimeType || sizeBytes != item.sizeBytes || relativePath != item.relativePath ||
        sourceCreatedAt != item.createdAt || sourceState != "ACTIVE" || (!manualKindOverride && kind != item.kind)

/** One identity per source: its MediaStore id where it has one, else its URI. */
internal fun mediaIdentityHash(item: ScannedMedia): String =
    MessageDigest.getInstance("SHA-256")
        .digest(item.sourceStableId.ifEmpty { item.uri }.toByteArray())
        .joinToString("") { "%02x".format(it) }

internal fun scannedEntity(item: ScannedMedia, sessionId: Long, now: Long, imported: Boolean = false) = MediaFileEntity(
    identityHash = mediaIdentityHash(item),
    uri = item.uri,
    displayName = item.displayName,
    mimeType = item.mimeType,
    kind = item.kind,
    sizeBytes = item.sizeBytes,
    sourceCreatedAt = item.createdAt,
    discoveredAt = now,
    importedAt = if (imported) now else 0L,
    relativePath = item.relativePath,
    importSessionId = sessionId,
    // Images wait for the second-layer classification; other kinds are classified when imported.
    candidateState = if (item.kind == MediaKind.IMAGE) CandidateState.PENDING else CandidateState.UNSCANNED,
    isImported = imported,
    sourceStableId = item.sourceStableId,
    sourceUri = item.uri,
    lastSeenAt = now,
    lastSeenScanId = if (item.sourceStableId.isNotEmpty()) sessionId else 0L,
    trackedByScan = item.sourceStableId.isNotEmpty(),
)
