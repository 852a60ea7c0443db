package com.prinefen.ezledger

import androidx.compose.runtime.DisposableEffectScope
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.prinefen.ezledger.data.repository.EzLedgerRepository
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CoroutineScope

/**
 * Carries the effect's captured state so every lifecycle event reaches onDisposableLifecycleEvent
 * with the same BooleanRef, letting a flag set on one event persist to later ones.
 */
internal class MainActivityLifecycleObserver(
    private val scope: DisposableEffectScope,
    private val ref: Ref.BooleanRef,
    private val coroutineScope: CoroutineScope,
    private val activity: MainActivity,
    private val repository: EzLedgerRepository
) : LifecycleEventObserver {
    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        onDisposableLifecycleEvent(
            scope = scope,
            ref = ref,
            coroutineScope = coroutineScope,
            activity = activity,
            repository = repository,
            source = source,
            event = event
        )
    }
}
