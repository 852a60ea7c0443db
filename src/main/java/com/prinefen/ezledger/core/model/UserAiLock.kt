package com.prinefen.ezledger.core.model

// DocumentAnalysisEntity.userAiLockMask holds one bit per field the user fixed by hand.
object UserAiLock {
    fun has(mask: Long, bit: Long): Boolean = mask and bit != 0L
}
