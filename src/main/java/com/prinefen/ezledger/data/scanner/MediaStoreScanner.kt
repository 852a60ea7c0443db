package com.prinefen.ezledger.data.scanner

import android.content.Context

/** Reads the device's media and shared files through MediaStore. */
class MediaStoreScanner(context: Context) {
    private val context: Context = context.applicationContext
}
