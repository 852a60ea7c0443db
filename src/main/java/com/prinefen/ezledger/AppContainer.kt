/*
 * Builds the app's shared dependencies from a context, installing localization first and then
 * creating the database, preferences and a repository that combines them with a media store
 * scanner.
 */
package com.prinefen.ezledger

import android.content.Context
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.scanner.MediaStoreScanner

class AppContainer(context: Context) {
    /**
     * Kept above the properties because Kotlin runs init blocks and property initializers in
     * declaration order.
     */
    init {
        // Localization must be ready before the data layer is created
        I18n.install(context)
    }

    val database: AppDatabase = AppDatabase.getInstance(context)
    val preferences: AppPreferences = AppPreferences(context)
    val repository: EzLedgerRepository = EzLedgerRepository(
        context = context,
        database = database,
        preferences = preferences,
        scanner = MediaStoreScanner(context),
        false
    )
}
