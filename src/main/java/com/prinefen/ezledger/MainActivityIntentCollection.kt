/*
 * Feeds the launch intent, unless it is a plain ACTION_MAIN launch, and then each later intent
 * into importIntent.
 */
package com.prinefen.ezledger

import android.content.Intent
import com.prinefen.ezledger.data.repository.EzLedgerRepository

internal suspend fun MainActivity.collectIncomingIntents(
    initialIntent: Intent?,
    repository: EzLedgerRepository
) {
    initialIntent?.takeIf { it.action != Intent.ACTION_MAIN }?.let { importIntent(it, repository) }
    incomingIntents.collect { importIntent(it, repository) }
}
