/*
 * Runs the repository's local-data recovery for the current session and swallows any exception it
 * throws.
 */
package com.prinefen.ezledger

import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.recoverLocalDataForCurrentSession

internal suspend fun recoverLocalData(repository: EzLedgerRepository) {
    runCatching {
        repository.recoverLocalDataForCurrentSession()
    }
}
