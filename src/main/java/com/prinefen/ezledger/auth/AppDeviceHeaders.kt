package com.prinefen.ezledger.auth

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.util.UUID

/**
 * The headers that tell the vendor API which installation and device a request comes from. The
 * installation id is made once and kept in the app's preferences.
 */
object AppDeviceHeaders {
    fun apply(context: Context, connection: HttpURLConnection) {
        connection.setRequestProperty("X-EzLedger-Install-Id", installId(context))
        connection.setRequestProperty("X-EzLedger-Device", "${Build.MANUFACTURER} ${Build.MODEL}".trim())
        connection.setRequestProperty("X-EzLedger-Platform", "android-${Build.VERSION.SDK_INT}")
    }

    @Synchronized
    private fun installId(context: Context): String {
        val prefs = context.applicationContext.getSharedPreferences("ezledger_device", Context.MODE_PRIVATE)
        return prefs.getString("install_id", null) ?: UUID.randomUUID().toString().also {
            prefs.edit().putString("install_id", it).apply()
        }
    }
}
