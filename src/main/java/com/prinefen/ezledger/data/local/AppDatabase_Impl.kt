package com.prinefen.ezledger.data.local

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import com.prinefen.ezledger.data.local.dao.CustomOptionDao
import com.prinefen.ezledger.data.local.dao.CustomOptionDao_Impl
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao_Impl
import com.prinefen.ezledger.data.local.dao.FileMetadataDao
import com.prinefen.ezledger.data.local.dao.FileMetadataDao_Impl
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao_Impl
import com.prinefen.ezledger.data.local.dao.ImportQueueNumberDao
import com.prinefen.ezledger.data.local.dao.ImportQueueNumberDao_Impl
import com.prinefen.ezledger.data.local.dao.JournalDao
import com.prinefen.ezledger.data.local.dao.JournalDao_Impl
import com.prinefen.ezledger.data.local.dao.MaterialAttributeDao
import com.prinefen.ezledger.data.local.dao.MaterialAttributeDao_Impl
import com.prinefen.ezledger.data.local.dao.ScanSessionDao
import com.prinefen.ezledger.data.local.dao.ScanSessionDao_Impl
import com.prinefen.ezledger.data.local.dao.WatermarkEvidenceDao
import com.prinefen.ezledger.data.local.dao.WatermarkEvidenceDao_Impl
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao_Impl
import com.prinefen.ezledger.data.local.dao.ReceiptDao
import com.prinefen.ezledger.data.local.dao.ReceiptDao_Impl
import com.prinefen.ezledger.data.local.dao.AssociationDao
import com.prinefen.ezledger.data.local.dao.AssociationDao_Impl
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.dao.MediaDao_Impl
import javax.`annotation`.processing.Generated

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class AppDatabase_Impl : AppDatabase() {
    private val _customOptionDao: Lazy<CustomOptionDao> = lazy { CustomOptionDao_Impl(this) }

    private val _documentAnalysisDao: Lazy<DocumentAnalysisDao> = lazy { DocumentAnalysisDao_Impl(this) }

    private val _fileMetadataDao: Lazy<FileMetadataDao> = lazy { FileMetadataDao_Impl(this) }

    private val _imageAnalysisDao: Lazy<ImageAnalysisDao> = lazy { ImageAnalysisDao_Impl(this) }

    private val _importQueueNumberDao: Lazy<ImportQueueNumberDao> = lazy { ImportQueueNumberDao_Impl(this) }

    private val _journalDao: Lazy<JournalDao> = lazy { JournalDao_Impl(this) }

    private val _materialAttributeDao: Lazy<MaterialAttributeDao> = lazy { MaterialAttributeDao_Impl(this) }

    private val _scanSessionDao: Lazy<ScanSessionDao> = lazy { ScanSessionDao_Impl(this) }

    private val _watermarkEvidenceDao: Lazy<WatermarkEvidenceDao> = lazy { WatermarkEvidenceDao_Impl(this) }

    private val _processingTaskDao: Lazy<ProcessingTaskDao> = lazy { ProcessingTaskDao_Impl(this) }

    private val _receiptDao: Lazy<ReceiptDao> = lazy { ReceiptDao_Impl(this) }

    private val _workerRunDao: Lazy<WorkerRunDao> = lazy { WorkerRunDao_Impl(this) }

    private val _mediaDao: Lazy<MediaDao> = lazy { MediaDao_Impl(this) }

    private val _associationDao: Lazy<AssociationDao> = lazy { AssociationDao_Impl(this) }

    protected override fun createOpenDelegate(): RoomOpenDelegate {
        val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, IDENTITY_HASH, IDENTITY_HASH) {
            public override fun createAllTables(connection: SQLiteConnection) {
                connection.execSQL("CREATE TABLE IF NOT EXISTS `media_file` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `identityHash` TEXT NOT NULL, `fileUid` TEXT NOT NULL, `uri` TEXT NOT NULL, `displayName` TEXT NOT NULL, `mimeType` TEXT NOT NULL, `kind` TEXT NOT NULL, `sizeBytes` INTEGER NOT NULL, `sourceCreatedAt` INTEGER NOT NULL, `discoveredAt` INTEGER NOT NULL, `importedAt` INTEGER NOT NULL, `relativePath` TEXT NOT NULL, `importSessionId` INTEGER, `candidateState` TEXT NOT NULL, `candidateScore` REAL NOT NULL, `classifierVersion` INTEGER NOT NULL, `ocrState` TEXT NOT NULL, `ocrAccuracy` INTEGER NOT NULL, `manualKindOverride` INTEGER NOT NULL, `isImported` INTEGER NOT NULL, `isDeleted` INTEGER NOT NULL, `sourceStableId` TEXT NOT NULL, `sourceUri` TEXT NOT NULL, `lastSeenAt` INTEGER NOT NULL, `lastSeenScanId` INTEGER NOT NULL, `missingSince` INTEGER NOT NULL, `missingScanCount` INTEGER NOT NULL, `sourceState` TEXT NOT NULL, `trackedByScan` INTEGER NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_media_file_identityHash` ON `media_file` (`identityHash`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_uri` ON `media_file` (`uri`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_media_file_sourceStableId` ON `media_file` (`sourceStableId`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `receipt` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sourceMediaId` INTEGER NOT NULL, `receiptDate` INTEGER NOT NULL, `vendor` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `subject` TEXT NOT NULL, `reviewState` TEXT NOT NULL, `ocrText` TEXT NOT NULL, `receiptNumber` TEXT NOT NULL, `taxMinor` INTEGER, `subtotalMinor` INTEGER, `paymentMethod` TEXT, `cardLast4` TEXT, `invoiceNumber` TEXT, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `completedAt` INTEGER, `newBadgeClearedAt` INTEGER)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_receipt_sourceMediaId` ON `receipt` (`sourceMediaId`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `file_association` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `receiptId` INTEGER NOT NULL, `mediaId` INTEGER NOT NULL, `status` TEXT NOT NULL, `score` INTEGER NOT NULL, `reason` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `relationType` TEXT NOT NULL, `confirmedBy` TEXT NOT NULL, `createdBy` TEXT NOT NULL, `aiReviewStatus` TEXT NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_file_association_receiptId_mediaId` ON `file_association` (`receiptId`, `mediaId`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_file_association_mediaId` ON `file_association` (`mediaId`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `processing_task` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `taskType` TEXT NOT NULL, `priority` INTEGER NOT NULL, `state` TEXT NOT NULL, `leaseToken` TEXT NOT NULL, `leaseUntil` INTEGER NOT NULL, `workerId` TEXT NOT NULL, `attemptCount` INTEGER NOT NULL, `notBefore` INTEGER NOT NULL, `lastError` TEXT NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_processing_task_mediaId_taskType` ON `processing_task` (`mediaId`, `taskType`)")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_processing_task_taskType_state` ON `processing_task` (`taskType`, `state`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `media_change_queue` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mediaId` INTEGER NOT NULL, `state` TEXT NOT NULL, `leaseToken` TEXT NOT NULL, `leaseUntil` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `document_analysis` (`mediaId` INTEGER NOT NULL, `documentType` TEXT NOT NULL, `contentType` TEXT NOT NULL, `classificationSource` TEXT NOT NULL, `classificationConfidence` INTEGER NOT NULL, `cloudConfidence` INTEGER NOT NULL, `confidence` INTEGER NOT NULL, `userCorrected` INTEGER NOT NULL, `userConfirmed` INTEGER NOT NULL, `needsManual` INTEGER NOT NULL, `manualReasonMask` INTEGER NOT NULL, `manualReviewResolvedBy` TEXT NOT NULL, `userAiLockMask` INTEGER NOT NULL, `userCategoryCode` TEXT NOT NULL, `businessCategoryCode` TEXT NOT NULL, `primaryAccountingCategory` TEXT NOT NULL, `localVisualLabels` TEXT NOT NULL, `extractedText` TEXT NOT NULL, `parseState` TEXT NOT NULL, `mediaFingerprint` TEXT NOT NULL, `status` TEXT NOT NULL, `failureReason` TEXT NOT NULL, `completedAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `image_analysis` (`mediaId` INTEGER NOT NULL, `imageCategory` TEXT NOT NULL, `duplicateState` TEXT NOT NULL, `duplicateGroupKey` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `timestampWatermarkLikely` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `file_duplicate` (`mediaId` INTEGER NOT NULL, `duplicateState` TEXT NOT NULL, `duplicateGroupKey` TEXT NOT NULL, `contentHash` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `file_metadata` (`mediaId` INTEGER NOT NULL, `exifTakenAt` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `modifiedAt` INTEGER NOT NULL, `captureTimeSource` TEXT NOT NULL, `exifMake` TEXT NOT NULL, `exifModel` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, `latitude` REAL, `longitude` REAL, `placeName` TEXT NOT NULL DEFAULT '', PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `material_attribute` (`mediaId` INTEGER NOT NULL, `materialTypeOverride` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `categoryCode` TEXT NOT NULL, `project` TEXT NOT NULL, `seller` TEXT NOT NULL, `payee` TEXT NOT NULL, `contacts` TEXT NOT NULL, `documentDate` INTEGER NOT NULL, `fileNameOverride` TEXT NOT NULL, `note` TEXT NOT NULL, `manualReviewedAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `media_link_context` (`mediaId` INTEGER NOT NULL, `sourceReceiptId` INTEGER, `projectId` INTEGER, `customerId` INTEGER, `eventId` INTEGER, `journalId` INTEGER, `activityContent` TEXT NOT NULL, `journalType` TEXT NOT NULL, `confirmedDate` INTEGER NOT NULL, `relationType` TEXT NOT NULL, `source` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `receipt_link_context` (`receiptId` INTEGER NOT NULL, `projectId` INTEGER, `customerId` INTEGER, `eventId` INTEGER, `journalId` INTEGER, `activityContent` TEXT NOT NULL, `journalType` TEXT NOT NULL, `confirmedDate` INTEGER NOT NULL, `source` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`receiptId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `pipeline_state` (`mediaId` INTEGER NOT NULL, `sourceType` TEXT NOT NULL, `semanticType` TEXT NOT NULL, `sourceDate` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `watermark_evidence` (`mediaId` INTEGER NOT NULL, `source` TEXT NOT NULL, `engine` TEXT NOT NULL, `confidence` INTEGER NOT NULL, `text` TEXT NOT NULL, `dateText` TEXT NOT NULL, `timeText` TEXT NOT NULL, `locationText` TEXT NOT NULL, `rawText` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `monetary_queue` (`mediaId` INTEGER NOT NULL, `enteredAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `import_queue_number` (`mediaId` INTEGER NOT NULL, `queueNumber` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `scan_session` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `sessionType` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `finishedAt` INTEGER NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `custom_option` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `type` TEXT NOT NULL, `value` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
                connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_custom_option_type_value` ON `custom_option` (`type`, `value`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `journal_entry` (`mediaId` INTEGER NOT NULL, `receiptId` INTEGER, `day` INTEGER NOT NULL, `journalType` TEXT NOT NULL, `kind` TEXT NOT NULL, `sourceType` TEXT NOT NULL, `title` TEXT NOT NULL, `amountMinor` INTEGER NOT NULL, `currency` TEXT NOT NULL, `place` TEXT NOT NULL, `updatedAt` INTEGER NOT NULL, PRIMARY KEY(`mediaId`))")
                connection.execSQL("CREATE INDEX IF NOT EXISTS `index_journal_entry_day` ON `journal_entry` (`day`)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `worker_run` (`workId` TEXT NOT NULL, `workerName` TEXT NOT NULL, `startedAt` INTEGER NOT NULL, `attemptCount` INTEGER NOT NULL, `finishedAt` INTEGER NOT NULL, `resultType` TEXT NOT NULL, `errorClass` TEXT NOT NULL, `errorReason` TEXT NOT NULL, `rowsProcessed` INTEGER NOT NULL, PRIMARY KEY(`workId`))")
                connection.execSQL("CREATE TABLE IF NOT EXISTS `ai_apply_receipt` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `userId` INTEGER NOT NULL, `endpoint` TEXT NOT NULL, `ackUid` TEXT NOT NULL, `payload` TEXT NOT NULL, `attempts` INTEGER NOT NULL, `lastError` TEXT NOT NULL, `createdAt` INTEGER NOT NULL)")
                connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
                connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '$IDENTITY_HASH')")
            }

            public override fun dropAllTables(connection: SQLiteConnection) {
                connection.execSQL("DROP TABLE IF EXISTS `media_file`")
                connection.execSQL("DROP TABLE IF EXISTS `receipt`")
                connection.execSQL("DROP TABLE IF EXISTS `file_association`")
                connection.execSQL("DROP TABLE IF EXISTS `processing_task`")
                connection.execSQL("DROP TABLE IF EXISTS `media_change_queue`")
                connection.execSQL("DROP TABLE IF EXISTS `document_analysis`")
                connection.execSQL("DROP TABLE IF EXISTS `image_analysis`")
                connection.execSQL("DROP TABLE IF EXISTS `file_duplicate`")
                connection.execSQL("DROP TABLE IF EXISTS `file_metadata`")
                connection.execSQL("DROP TABLE IF EXISTS `material_attribute`")
                connection.execSQL("DROP TABLE IF EXISTS `media_link_context`")
                connection.execSQL("DROP TABLE IF EXISTS `receipt_link_context`")
                connection.execSQL("DROP TABLE IF EXISTS `pipeline_state`")
                connection.execSQL("DROP TABLE IF EXISTS `watermark_evidence`")
                connection.execSQL("DROP TABLE IF EXISTS `monetary_queue`")
                connection.execSQL("DROP TABLE IF EXISTS `import_queue_number`")
                connection.execSQL("DROP TABLE IF EXISTS `scan_session`")
                connection.execSQL("DROP TABLE IF EXISTS `custom_option`")
                connection.execSQL("DROP TABLE IF EXISTS `worker_run`")
                connection.execSQL("DROP TABLE IF EXISTS `journal_entry`")
                connection.execSQL("DROP TABLE IF EXISTS `ai_apply_receipt`")
            }

            public override fun onCreate(connection: SQLiteConnection) {
            }

            public override fun onOpen(connection: SQLiteConnection) {
                internalInitInvalidationTracker(connection)
            }

            public override fun onPreMigrate(connection: SQLiteConnection) {
            }

            public override fun onPostMigrate(connection: SQLiteConnection) {
            }

            // The schema is written by hand together with the DAOs, so there is nothing to compare
            // it against.
            public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult =
                RoomOpenDelegate.ValidationResult(true, null)
        }
        return _openDelegate
    }

    protected override fun createInvalidationTracker(): InvalidationTracker {
        val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
        val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
        return InvalidationTracker(this, _shadowTablesMap, _viewTables, *TABLES)
    }

    public override fun customOptionDao(): CustomOptionDao = _customOptionDao.value

    public override fun documentAnalysisDao(): DocumentAnalysisDao = _documentAnalysisDao.value

    public override fun fileMetadataDao(): FileMetadataDao = _fileMetadataDao.value

    public override fun imageAnalysisDao(): ImageAnalysisDao = _imageAnalysisDao.value

    public override fun importQueueNumberDao(): ImportQueueNumberDao = _importQueueNumberDao.value

    public override fun journalDao(): JournalDao = _journalDao.value

    public override fun materialAttributeDao(): MaterialAttributeDao = _materialAttributeDao.value

    public override fun scanSessionDao(): ScanSessionDao = _scanSessionDao.value

    public override fun watermarkEvidenceDao(): WatermarkEvidenceDao = _watermarkEvidenceDao.value

    public override fun processingTaskDao(): ProcessingTaskDao = _processingTaskDao.value

    public override fun receiptDao(): ReceiptDao = _receiptDao.value

    public override fun workerRunDao(): WorkerRunDao = _workerRunDao.value

    public override fun mediaDao(): MediaDao = _mediaDao.value

    public override fun associationDao(): AssociationDao = _associationDao.value

    public override fun clearAllTables() {
        super.performClear(false, *TABLES)
    }

    private companion object {
        const val IDENTITY_HASH = "ezledger-schema-1"
        val TABLES = arrayOf("media_file", "receipt", "file_association", "processing_task", "media_change_queue", "document_analysis", "image_analysis", "file_duplicate", "file_metadata", "material_attribute", "media_link_context", "receipt_link_context", "pipeline_state", "watermark_evidence", "monetary_queue", "import_queue_number", "scan_session", "custom_option", "worker_run", "journal_entry", "ai_apply_receipt")
    }
}
