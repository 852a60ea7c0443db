package com.prinefen.ezledger.data.local.dao

import androidx.room.Dao
import androidx.room.Query
import com.prinefen.ezledger.data.local.entity.MediaLinkContextEntity
import com.prinefen.ezledger.data.local.entity.ReceiptLinkContextEntity

@Dao
interface JournalDao {
    @Query("SELECT * FROM receipt_link_context WHERE receiptId = :receiptId")
    suspend fun getReceiptContext(receiptId: Long): ReceiptLinkContextEntity?

    @Query("SELECT * FROM media_link_context WHERE mediaId = :mediaId")
    suspend fun getMediaContext(mediaId: Long): MediaLinkContextEntity?
}
