/*
 * Watches for broad storage access being granted and starts a background rescan when it is. The
 * observer class forwards each lifecycle event, with the state it captured, to the top-level
 * handler. The flag sits in a shared BooleanRef, so each resume can compare against the result of
 * the previous one.
 */
package com.prinefen.ezledger

import android.os.Build
import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Binds the captured arguments once, so every event reaches the handler with the same shared flag.
 */
internal class MainActivityLifecycleObserver(
    private val scope: DisposableEffectScope,
    private val hadBroadStorageAccess: Ref.BooleanRef,
    private val coroutineScope: CoroutineScope,
    private val activity: MainActivity,
    private val repository: EzLedgerRepository
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        onDisposableLifecycleEvent(
            scope = scope,
            hadBroadStorageAccess = hadBroadStorageAccess,
            coroutineScope = coroutineScope,
            activity = activity,
            repository = repository,
            source = source,
            event = event
        )
    }
}

/** MainActivity's resume observer: a rescan once broad storage access has been granted. */
internal fun onDisposableLifecycleEvent(
    scope: DisposableEffectScope,
    hadBroadStorageAccess: Ref.BooleanRef,
    coroutineScope: CoroutineScope,
    activity: MainActivity,
    repository: EzLedgerRepository,
    source: LifecycleOwner,
    event: Lifecycle.Event
) {
    if (event == Lifecycle.Event.ON_RESUME) {
        // Below Android 11 (API 30) there is no all-files permission to check, so access counts as
        // granted.
        val hasBroadStorageAccess = Build.VERSION.SDK_INT < Build.VERSION_CODES.R ||
                android.os.Environment.isExternalStorageManager()
        // Rescans only when access changes from false to true. For example, the user grants access
        // in settings and then returns. Later resumes that already have access do nothing.
        if (hasBroadStorageAccess && !hadBroadStorageAccess.element) {
            coroutineScope.launch(Dispatchers.Default) {
                activity.rescanAfterStorageGranted(repository)
            }
        }
        // Stored after the check, so the next resume compares against this one's result.
        hadBroadStorageAccess.element = hasBroadStorageAccess
    }
}
