/*
 * Hosts the Compose UI and connects it to the repository, media scanning, shared-file import and
 * the update prompt. onCreate sets the content to MainContent, which waits for settings, applies
 * locale and orientation, and stops at a placeholder until a language is selected. After that it
 * registers MediaStore content observers and a lifecycle observer that share Ref-held state
 * (pending URIs, a fallback flag and a debounce job) with scheduleIncrementalScan. It also checks
 * read permissions before queuing the first scan, and starts background maintenance after a delay.
 * Intents delivered later through onNewIntent are pushed into incomingIntents, and importIntent
 * turns an intent's URIs into a repository import.
 */
package com.prinefen.ezledger

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.Gravity
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.ActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import com.prinefen.ezledger.data.repository.importUris
import com.prinefen.ezledger.data.repository.markAllFilesAccessPrompted
import com.prinefen.ezledger.data.repository.updatePendingImportKinds
import com.prinefen.ezledger.data.update.AppUpdateInfo
import com.prinefen.ezledger.data.update.AppUpdateManager
import com.prinefen.ezledger.diagnostics.RuntimeMetrics
import com.prinefen.ezledger.ui.AiAnalysisNoticeBus
import com.prinefen.ezledger.ui.navigation.EzLedgerApp
import com.prinefen.ezledger.ui.theme.EzLedgerTheme
import com.prinefen.ezledger.work.WorkScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.jvm.internal.Ref

class MainActivity : ComponentActivity() {
    /**
     * Replay is zero, so an intent emitted while nothing collects is not kept; with a slow
     * collector, up to 8 intents wait in the buffer, and tryEmit returns false beyond that.
     */
    internal val incomingIntents = MutableSharedFlow<Intent>(extraBufferCapacity = 8)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Portrait is forced until settings load; the LaunchedEffect in MainContent later switches
        // to UNSPECIFIED if auto-rotate is enabled.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Captured once and used as the key for the intent collector; intents that arrive later
        // reach it through incomingIntents instead.
        val initialIntent = intent
        // Runs on IO, and runCatching keeps a failed metric write from affecting startup.
        lifecycleScope.launch(Dispatchers.IO) {
            runCatching { RuntimeMetrics.record(this@MainActivity, "user_action", "APP_OPEN") }
        }
        setContent {
            EzLedgerTheme {
                MainContent(initialIntent)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes later reads of intent return this one; tryEmit is used because
        // onNewIntent cannot suspend.
        setIntent(intent)
        incomingIntents.tryEmit(intent)
    }

    @Composable
    private fun MainContent(initialIntent: Intent) {
        val app = application as EzLedgerApplication
        val repository = app.container.repository
        val scope = rememberCoroutineScope()
        val lifecycleOwner = LocalLifecycleOwner.current
        // Settings start as null, so until the repository emits, the composable returns and draws
        // nothing; everything below runs only with loaded settings.
        val settings by repository.settings.collectAsState(initial = null)
        val loadedSettings = settings ?: return
        // Applied on every recomposition, before any I18n.t call below, so text follows the
        // current locale settings.
        I18n.use(loadedSettings.localeSettings)
        val appAutoRotateEnabled = loadedSettings.appAutoRotateEnabled
        // Keyed on the flag, so the orientation request changes only when the setting flips.
        LaunchedEffect(appAutoRotateEnabled) {
            requestedOrientation = if (loadedSettings.appAutoRotateEnabled) {
                ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            } else {
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            }
        }
        // Collects for as long as this composition lives, showing one centered toast for each
        // notice event.
        LaunchedEffect(Unit) {
            AiAnalysisNoticeBus.events.collect {
                showCenteredToast(I18n.t("ai.analysis.notice"))
            }
        }

        // Until a language is selected, no update check, observers, permission request or scan is
        // started; only the placeholder text is shown.
        if (!loadedSettings.languageSelected) {
            LaunchedEffect(Unit) {
                prepareLocalTestEnvironment(app, loadedSettings)
            }
            Text("正在准备本地测试环境…")
            return
        }

        // A non-null value shows the dialog below; updateBusy locks the dialog while a download
        // runs.
        var availableUpdate by remember { mutableStateOf<AppUpdateInfo?>(null) }
        var updateBusy by remember { mutableStateOf(false) }
        LaunchedEffect(Unit) {
            // Checked once per start; a failed check shows no dialog.
            availableUpdate = runCatching { AppUpdateManager.check() }.getOrNull()
        }
        // Keyed on the lifecycle owner. State sits in Ref holders so the observers and the
        // scheduler can share and mutate the same values outside Compose state.
        DisposableEffect(lifecycleOwner) {
            val rescanDebounce = Ref.ObjectRef<Job?>()
            val pendingUris = LinkedHashSet<String>()
            val fallbackRequested = Ref.BooleanRef()
            val lastFallbackScanAt = Ref.LongRef()
            // Below Android R this is always true; from R on it reflects whether all-files access
            // is currently granted.
            val hadBroadStorageAccess = Ref.BooleanRef().apply {
                element = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                    android.os.Environment.isExternalStorageManager()
            }
            // Handler on the main looper, so the content observer's onChange is delivered on the
            // main thread.
            val handler = Handler(Looper.getMainLooper())

            val contentObserver = IncrementalScanObserver(
                handler,
                scope,
                pendingUris,
                lastFallbackScanAt,
                fallbackRequested,
                rescanDebounce,
                this@MainActivity
            )
            val resolver = contentResolver
            // Each registration is wrapped separately, so one failing URI does not stop the
            // others; true also reports changes to descendant URIs.
            runCatching {
                resolver.registerContentObserver(
                    MediaStore.Files.getContentUri("external"),
                    true,
                    contentObserver
                )
            }
            runCatching {
                resolver.registerContentObserver(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    true,
                    contentObserver
                )
            }
            runCatching {
                resolver.registerContentObserver(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    true,
                    contentObserver
                )
            }
            val resumeObserver = MainActivityLifecycleObserver(this, hadBroadStorageAccess, scope, this@MainActivity, repository)
            lifecycleOwner.lifecycle.addObserver(resumeObserver)
            // The pending debounced scan is cancelled and queued URIs dropped before the observers
            // are removed, so no scan starts from this composition after disposal.
            onDispose {
                rescanDebounce.element?.cancel()
                pendingUris.clear()
                lifecycleOwner.lifecycle.removeObserver(resumeObserver)
                resolver.unregisterContentObserver(contentObserver)
            }
        }

        val documentPicker = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenMultipleDocuments()
        ) { uris ->
            uris.forEach { uri ->
                runCatching {
                    // A persistable read grant lets imported documents be reopened later; a
                    // provider that refuses it only skips that URI's grant, and the import still
                    // runs.
                    contentResolver.takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION
                    )
                }
            }
            scope.launch {
                // Cancelling the picker yields an empty list, which imports nothing.
                if (uris.isEmpty()) {
                    return@launch
                }
                val imported = repository.importUris(uris, false)
                // Classification is queued only when at least one item was imported.
                if (imported > 0) {
                    WorkScheduler.enqueueClassification(this@MainActivity)
                }
            }
        }

        val allFilesAccessLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.StartActivityForResult()
        ) {
            // The result is ignored: whether or not access was granted, the prompt is marked as
            // shown and a scan is queued, off the main thread.
            scope.launch(Dispatchers.Default) {
                repository.markAllFilesAccessPrompted()
                WorkScheduler.enqueueScan(this@MainActivity)
            }
        }

        val permissionLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions()
        ) {
            // Runs whatever the user granted or denied, so a scan is queued even with partial
            // permissions.
            enqueueInitialScanWithDirectoryAccess(scope, repository, allFilesAccessLauncher)
        }
        LaunchedEffect(Unit) {
            // The first frame plus 700 ms pass before the permission check, so the request comes
            // after the UI has drawn.
            withFrameNanos {}
            delay(700)
            val missing = requiredReadPermissions().filter {
                ContextCompat.checkSelfPermission(this@MainActivity, it) !=
                        PackageManager.PERMISSION_GRANTED
            }
            if (missing.isNotEmpty()) {
                permissionLauncher.launch(missing.toTypedArray())
            } else {
                enqueueInitialScanWithDirectoryAccess(scope, repository, allFilesAccessLauncher)
            }
        }
        LaunchedEffect(Unit) {
            withFrameNanos {}
            // Maintenance waits for the first frame plus 2500 ms, which is after the 700 ms
            // permission step, and then runs on Default.
            delay(2500)
            withContext(Dispatchers.Default) {
                runBackgroundMaintenance(this@MainActivity)
            }
        }

        // Keyed on the launch intent, which stays the same for this activity instance, so the
        // collector is not restarted by recompositions.
        LaunchedEffect(initialIntent) {
            collectIncomingIntents(initialIntent, repository)
        }

        EzLedgerApp(
            repository,
            {
                scope.launch {
                    continueImport(
                        activity = this@MainActivity,
                        repository = repository
                    )
                }
            },
            { requestedKinds, explicitRequest ->
                if (explicitRequest) {
                    // Called directly, not inside the coroutine, so the requested kinds are stored
                    // before resumeImport starts; implicit requests keep the stored kinds.
                    repository.updatePendingImportKinds(requestedKinds)
                }
                scope.launch {
                    resumeImport(repository, explicitRequest)
                }
            }
        )
        // Dismissal is ignored while busy. onFinished closes the dialog, while onFailed only
        // re-enables the buttons, leaving the dialog open for another try.
        availableUpdate?.let { update ->
            AlertDialog(
                onDismissRequest = {
                    if (!updateBusy) {
                        availableUpdate = null
                    }
                },
                title = { Text(I18n.t("update.available.title")) },
                text = {
                    Text(
                        I18n.t(
                            "update.available.message",
                            "version" to update.version,
                            "date" to update.releaseDate
                        )
                    )
                },
                confirmButton = {
                    Button(
                        onClick = {
                            updateBusy = true
                            scope.launch {
                                downloadUpdate(
                                    activity = this@MainActivity,
                                    updateInfo = update,
                                    onFinished = { availableUpdate = null },
                                    onFailed = { updateBusy = false }
                                )
                            }
                        },
                        enabled = !updateBusy
                    ) { Text(if (updateBusy) I18n.t("update.downloading") else I18n.t("update.download_install")) }
                },
                dismissButton = {
                    TextButton(
                        onClick = { availableUpdate = null },
                        enabled = !updateBusy
                    ) { Text(I18n.t("update.later")) }
                }
            )
        }
    }

    internal companion object {
        /**
         * Queues changed content URIs (at most 64) and debounces them into one incremental scan;
         * other URIs or an overflowing queue request a fallback scan instead.
         */
        fun scheduleIncrementalScan(
            pendingUris: LinkedHashSet<String>,
            fallbackRequested: Ref.BooleanRef,
            debounceJob: Ref.ObjectRef<Job?>,
            scope: CoroutineScope,
            lastFallbackScanAt: Ref.LongRef,
            activity: MainActivity,
            uri: Uri?,
            delayMs: Long = 850L
        ) {
            // Only content URIs are queued; a null URI or any other scheme sets the fallback flag
            // instead.
            if (uri != null && uri.scheme.equals("content", ignoreCase = true)) {
                // Adding a URI already in the set changes neither its size nor its position.
                pendingUris.add(uri.toString())
                if (pendingUris.size > 64) {
                    fallbackRequested.element = true
                    // LinkedHashSet keeps insertion order, so first() is the oldest: with 64
                    // queued, a 65th new URI sets the fallback flag and removes the oldest,
                    // leaving 64.
                    while (pendingUris.size > 64) {
                        pendingUris.remove(pendingUris.first())
                    }
                }
            } else {
                fallbackRequested.element = true
            }
            // Each call cancels the previous job, so a burst of changes ends in a single
            // scheduleIncrementalScanJob run with delayMs from the last call.
            debounceJob.element?.cancel()
            debounceJob.element = scope.launch {
                scheduleIncrementalScanJob(delayMs, pendingUris, lastFallbackScanAt, fallbackRequested, activity)
            }
        }
    }

    internal fun showCenteredToast(message: String, duration: Int = Toast.LENGTH_LONG) {
        Toast.makeText(this, message, duration).apply {
            setGravity(Gravity.CENTER, 0, 0)
        }.show()
    }

    internal suspend fun importIntent(intent: Intent, repository: EzLedgerRepository) {
        // URIs are gathered from data, each clipData item and, for SEND or SEND_MULTIPLE,
        // EXTRA_STREAM; distinct() drops a URI that appears in more than one of these places.
        val uris = buildList<Uri> {
            intent.data?.let { add(it) }
            intent.clipData?.let { clipData ->
                repeat(clipData.itemCount) { index ->
                    clipData.getItemAt(index).uri?.let { add(it) }
                }
            }
            when (intent.action) {
                Intent.ACTION_SEND -> {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)?.let { add(it) }
                }
                Intent.ACTION_SEND_MULTIPLE -> {
                    @Suppress("DEPRECATION")
                    intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)?.let { addAll(it) }
                }
            }
        }.distinct()
        // An intent with no URIs, such as a plain launch intent, imports nothing and queues no
        // work.
        if (uris.isEmpty()) {
            return
        }
        val imported = repository.importUris(uris, false)
        if (imported > 0) {
            // Classification is queued only when something was imported, and the work request is
            // enqueued on Default.
            withContext(Dispatchers.Default) {
                WorkScheduler.enqueueClassification(this@MainActivity)
            }
        }
    }

    // After all-files access is granted, a full rescan replaces any scan already running.
    internal suspend fun rescanAfterStorageGranted(repository: EzLedgerRepository) {
        WorkScheduler.enqueueScan(this, replaceRunning = true, forceFull = true)
    }

    private fun requiredReadPermissions(): List<String> {
        // On API 34 this returns three permissions (images, video, user-selected visual media), on
        // API 33 two, and below 33 only READ_EXTERNAL_STORAGE.
        return when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> buildList {
                add(android.Manifest.permission.READ_MEDIA_IMAGES)
                add(android.Manifest.permission.READ_MEDIA_VIDEO)
                if (Build.VERSION.SDK_INT >= 34) {
                    add(android.Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
                }
            }
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> buildList {
                add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
            }
            else -> listOf(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
    }

    private fun enqueueInitialScanWithDirectoryAccess(
        scope: CoroutineScope,
        repository: EzLedgerRepository,
        allFilesAccessLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>
    ) {
        // Queues the scan and then recovery work, without waiting for either to finish.
        WorkScheduler.enqueueScan(this)
        WorkScheduler.enqueueRecovery(this)
    }
}
