package com.prinefen.ezledger.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.prinefen.ezledger.data.local.entity.CustomOptionEntity
import com.prinefen.ezledger.data.local.entity.DocumentAnalysisEntity
import com.prinefen.ezledger.data.local.entity.FileAssociationEntity
import com.prinefen.ezledger.data.local.entity.FileMetadataEntity
import com.prinefen.ezledger.data.local.entity.ImageAnalysisEntity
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
    ],
    version = 1,
    exportSchema = false,
)
@TypeConverters(RoomConverters::class)
abstract class AppDatabase : RoomDatabase() {
    companion object {
        const val NAME = "ezledger.db"

        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, NAME)
                    .build()
                    .also { instance = it }
            }
    }
}
