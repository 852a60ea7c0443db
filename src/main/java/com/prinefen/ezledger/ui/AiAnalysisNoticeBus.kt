package com.prinefen.ezledger.ui

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/** Tells the visible activity that an AI analysis has started, so it can show its notice. */
object AiAnalysisNoticeBus {
    private val notices = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)

    val events: SharedFlow<Unit> = notices.asSharedFlow()

    /** Safe from any thread; a notice with nobody collecting is dropped. */
    fun emit() {
        notices.tryEmit(Unit)
    }
}
