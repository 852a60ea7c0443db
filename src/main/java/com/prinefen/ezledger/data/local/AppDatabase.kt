/*
 * Declares the Room database over fifteen entity classes at schema version 1 and hands out its
 * DAOs. Room instantiates AppDatabase_Impl, which creates the tables on first open and builds each
 * DAO lazily on first request. getInstance keeps one database per process, built from the
 * application context, so all callers share one instance and its change notifications.
 */
package com.prinefen.ezledger.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.prinefen.ezledger.data.local.dao.CustomOptionDao
import com.prinefen.ezledger.data.local.dao.DocumentAnalysisDao
import com.prinefen.ezledger.data.local.dao.FileMetadataDao
import com.prinefen.ezledger.data.local.dao.ImageAnalysisDao
import com.prinefen.ezledger.data.local.dao.ImportQueueNumberDao
import com.prinefen.ezledger.data.local.dao.JournalDao
import com.prinefen.ezledger.data.local.dao.MaterialAttributeDao
import com.prinefen.ezledger.data.local.dao.ScanSessionDao
import com.prinefen.ezledger.data.local.dao.WatermarkEvidenceDao
import com.prinefen.ezledger.data.local.dao.ProcessingTaskDao
import com.prinefen.ezledger.data.local.dao.ReceiptDao
import com.prinefen.ezledger.data.local.dao.AssociationDao
import com.prinefen.ezledger.data.local.dao.MediaDao
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
import com.prinefen.ezledger.data.local.entity.JournalEntryEntity
import com.prinefen.ezledger.data.local.entity.MaterialAttributeEntity
import com.prinefen.ezledger.data.local.entity.MediaFileEntity
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ProcessingTaskEntity
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ScanSessionEntity
import com.prinefen.ezledger.data.local.entity.WatermarkEvidenceEntity
import com.prinefen.ezledger.data.local.entity.WorkerRunEntity

// The schema, including the tables that have no entity class, is created by AppDatabase_Impl.
@Database(
    entities = [
        MediaFileEntity::class, ReceiptEntity::class, FileAssociationEntity::class, ProcessingTaskEntity::class,
        DocumentAnalysisEntity::class, ImageAnalysisEntity::class, FileMetadataEntity::class,
        MaterialAttributeEntity::class, MediaLinkContextEntity::class, ReceiptLinkContextEntity::class,
        WatermarkEvidenceEntity::class, ScanSessionEntity::class, CustomOptionEntity::class, WorkerRunEntity::class,
        JournalEntryEntity::class,
    ],
    version = 1,
    exportSchema = false,
)
/**
 * RoomConverters supplies the conversions Room uses for column types it cannot store directly,
 * across every entity and DAO of this database.
 */
@TypeConverters(RoomConverters::class)
abstract class AppDatabase : RoomDatabase() {
    /**
     * Each DAO accessor returns one lazily created instance per database object, so repeated calls
     * hand back the same DAO.
     */
    abstract fun customOptionDao(): CustomOptionDao

    abstract fun documentAnalysisDao(): DocumentAnalysisDao

    abstract fun fileMetadataDao(): FileMetadataDao

    abstract fun imageAnalysisDao(): ImageAnalysisDao

    abstract fun importQueueNumberDao(): ImportQueueNumberDao

    abstract fun journalDao(): JournalDao

    abstract fun materialAttributeDao(): MaterialAttributeDao

    abstract fun scanSessionDao(): ScanSessionDao

    abstract fun watermarkEvidenceDao(): WatermarkEvidenceDao

    abstract fun processingTaskDao(): ProcessingTaskDao

    abstract fun receiptDao(): ReceiptDao

    abstract fun workerRunDao(): WorkerRunDao

    abstract fun mediaDao(): MediaDao

    abstract fun associationDao(): AssociationDao

    companion object {
        /**
         * The database file name passed to Room; a different name would open a separate, initially
         * empty database.
         */
        const val NAME = "ezledger.db"

        @Volatile
        private var instance: AppDatabase? = null

        /**
         * Double-checked locking: the fast path reads without locking, and the second check inside
         * synchronized stops two racing threads from each building a database. The application
         * context is used so the singleton never holds an Activity.
         */
        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // build() does not open the file; the tables are created when a DAO first touches
                // the database.
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, NAME)
                    .build()
                    .also { instance = it }
            }
    }
}
