package com.prinefen.ezledger.data.repository

import android.content.Context
import com.prinefen.ezledger.auth.AppAuthSession
import com.prinefen.ezledger.core.i18n.AppLocaleSettings
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.local.AppDatabase
import com.prinefen.ezledger.data.local.MonetaryQueueSummary
import com.prinefen.ezledger.data.local.entity.ReceiptEntity
import com.prinefen.ezledger.data.preferences.AppPreferences
import com.prinefen.ezledger.data.preferences.UserSettings
import com.prinefen.ezledger.data.scanner.MediaStoreScanner
import com.prinefen.ezledger.data.local.ImportItemRow
import com.prinefen.ezledger.domain.model.DashboardState
import com.prinefen.ezledger.domain.model.ImportUiSessionState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch
import java.util.concurrent.ConcurrentHashMap

/**
 * The app's one data source, shared by the UI and the workers. The class holds the core state;
 * the members of each job are extension functions in further files of this package.
 *
 * [qaIsolated] is the build's QA-isolation flag (false in this build); nothing reads it yet.
 */
class EzLedgerRepository(
    context: Context,
    val database: AppDatabase,
    internal val preferences: AppPreferences,
    internal val scanner: MediaStoreScanner,
    qaIsolated: Boolean,
) {
    internal val context: Context = context.applicationContext
    internal val mediaDao = database.mediaDao()
    internal val fileMetadataDao = database.fileMetadataDao()
    internal val documentAnalysisDao = database.documentAnalysisDao()
    internal val imageAnalysisDao = database.imageAnalysisDao()
    internal val watermarkEvidenceDao = database.watermarkEvidenceDao()
    internal val receiptDao = database.receiptDao()
    internal val associationDao = database.associationDao()
    internal val taskDao = database.processingTaskDao()

    /** Runs the repository's own background work for as long as the process lives. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    val settings: Flow<UserSettings> = preferences.settings
    val localeSettings: Flow<AppLocaleSettings> = settings.map { it.localeSettings }.distinctUntilChanged()

    /** The sign-in session kept in the preferences; the signed-out value when nobody is signed in. */
    val authSession: StateFlow<AppAuthSession> = preferences.authSession

    /**
     * Business data (amounts, receipts) is shown while the device has no owner yet, or while its
     * owner is signed in; signed out or under another account it is hidden.
     */
    val businessDataVisible: StateFlow<Boolean> =
        combine(authSession, preferences.businessDataOwnerId) { session, ownerId -> ownerSignedIn(session, ownerId) }
            .stateIn(scope, SharingStarted.Eagerly, ownerSignedIn(authSession.value, preferences.businessDataOwnerId.value))

    private fun ownerSignedIn(session: AppAuthSession, ownerId: Long): Boolean =
        ownerId <= 0L || (session.isLoggedIn && session.user.id == ownerId)

    /**
     * The startup policy: the stored language and region apply to everything the process does,
     * also when a worker starts it without any screen.
     */
    private val startup = scope.launch { I18n.use(preferences.settings.value.localeSettings) }

    /** Workers wait for the startup policy before they read or claim anything. */
    suspend fun awaitStartupPolicyForWorker() {
        startup.join()
    }

    val monetaryQueueSummary: Flow<MonetaryQueueSummary> =
        mediaDao.observeMonetaryQueueSummary().map { it ?: MonetaryQueueSummary() }

    /** Recognized receipts (every document type of the receipt tab) and the ledger items marked duplicate. */
    val dashboard: StateFlow<DashboardState> =
        combine(mediaDao.observeReceiptDocumentTypeCounts(), monetaryQueueSummary) { counts, summary ->
            DashboardState(recognizedReceipts = counts.sumOf { it.count }, duplicatePending = summary.duplicateCount)
        }.stateIn(scope, SharingStarted.WhileSubscribed(5_000), DashboardState())

    /** The latest recognized receipts, newest first. */
    val recentReceipts: Flow<List<ReceiptEntity>> = receiptDao.observeRecent(limit = 5)

    /** The media kinds the import screen shows; every kind until something hides one. */
    val importUiSession: StateFlow<ImportUiSessionState> = MutableStateFlow(ImportUiSessionState()).asStateFlow()

    /** The last rows the watermark and duplicate tabs showed, by "state/subtype" (see specialImportUiSnapshot). */
    internal val specialImportSnapshots = ConcurrentHashMap<String, List<ImportItemRow>>()

    /** When the import screen first showed each media (see markVisibleImportItems). */
    internal val importBadgeSeenAt = ConcurrentHashMap<Long, Long>()
}
