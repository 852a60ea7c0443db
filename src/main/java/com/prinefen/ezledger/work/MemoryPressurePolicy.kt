package com.prinefen.ezledger.work

import android.app.ActivityManager
import android.content.Context

/** How much memory-heavy work one worker run takes on, from the device's memory state. */
object MemoryPressurePolicy {
    /** OCR tasks claimed per run: one when memory is low or the device is a low-RAM one, more with a large heap. */
    fun ocrClaim(context: Context): Int {
        val manager = context.getSystemService(ActivityManager::class.java) ?: return 1
        val memory = ActivityManager.MemoryInfo().also(manager::getMemoryInfo)
        return when {
            memory.lowMemory || manager.isLowRamDevice -> 1
            manager.memoryClass >= 256 -> 4
            else -> 2
        }
    }
}
