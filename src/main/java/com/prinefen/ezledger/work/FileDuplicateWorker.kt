/*
 * doWork pages through the active media by id and keeps imported, non-empty files whose source is
 * not MISSING in memory. It groups them by kind and size, so only files that could be equal are
 * hashed. contentHash streams each file through SHA-256. A file it cannot read yields null, is
 * left out, and gets no verdict. A stop request is checked only between size groups, so a group
 * already started is finished.
 */
package com.prinefen.ezledger.work

import android.content.Context
import android.net.Uri
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.prinefen.ezledger.EzLedgerApplication
import com.prinefen.ezledger.core.model.DuplicateState
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.diagnostics.WorkerRunRecorder
import java.security.MessageDigest

/**
 * The file duplicate check over the imported files: files of one kind and size are compared by the
 * SHA-256 of their content. Within a group of equal content the earliest import is PREFERRED and the
 * others wait for review (PENDING_REVIEW); a compared file without an equal is UNIQUE. The verdicts go
 * to file_duplicate, where a KEEP or DISCARDED the user chose stays.
 */
class FileDuplicateWorker(
    appContext: Context,
    params: WorkerParameters
) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): Result = WorkerRunRecorder.run(applicationContext, javaClass.simpleName, id.toString(), runAttemptCount) {
        val repository = (applicationContext as EzLedgerApplication).container.repository
        repository.awaitStartupPolicyForWorker()
        val mediaDao = repository.database.mediaDao()
        val imported = ArrayList<MediaFileEntity>()
        var afterId = 0L
        // Each page starts after the last id seen; the loop ends on the first empty page.
        while (true) {
            val page = mediaDao.activeForFormatAudit(afterId, PAGE_SIZE)
            if (page.isEmpty()) break
            afterId = page.last().id
            page.filterTo(imported) { it.isImported && it.sizeBytes > 0 && it.sourceState != "MISSING" }
        }
        val now = System.currentTimeMillis()
        var duplicates = 0
        // For example, two 1 000-byte PDFs and one 1 000-byte image form two groups. The lone
        // image is still hashed and written UNIQUE.
        imported.groupBy { it.kind to it.sizeBytes }.values.forEach { sameSize ->
            if (isStopped) return@run Result.success()
            sameSize.mapNotNull { media -> contentHash(media.uri)?.let { media to it } }
                .groupBy({ it.second }, { it.first })
                .forEach { (hash, same) ->
                    val preferred = same.minWith(compareBy<MediaFileEntity> { it.importedAt }.thenBy { it.id })
                    same.forEach { media ->
                        val state = when {
                            same.size == 1 -> DuplicateState.UNIQUE
                            media.id == preferred.id -> DuplicateState.PREFERRED
                            else -> DuplicateState.PENDING_REVIEW.also { duplicates++ }
                        }
                        // The group hash is stored only for real duplicates, while the file's own
                        // hash is always stored.
                        mediaDao.upsertFileDuplicate(media.id, state, if (same.size > 1) hash else "", hash, now)
                    }
                }
        }
        // Counts only the PENDING_REVIEW verdicts written in this run.
        RuntimeMetrics.record(applicationContext, "file_duplicate", "PENDING_REVIEW", duplicates.toLong())
        Result.success()
    }

    /**
     * Returns null on any failure, including a null stream, where the !! throws inside
     * runCatching.
     */
    private fun contentHash(uri: String): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        applicationContext.contentResolver.openInputStream(Uri.parse(uri))!!.use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        digest.digest().joinToString("") { "%02x".format(it) }
    }.getOrNull()

    private companion object {
        const val PAGE_SIZE = 500
    }
}
