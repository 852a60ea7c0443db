/*
 * Sends JSON POSTs to the app-users endpoints and turns their replies into sessions or messages.
 * login, logout and changePassword each build a body and pass it to call. call resolves the root
 * through ApiBase on every request, adds the device headers and any token headers, and throws
 * Refused for a non-2xx status or for a reply whose success is false. login then maps the reply's
 * user object into an AppAuthSession and rejects a reply that yields no signed-in session.
 */
package com.prinefen.ezledger.auth

import android.content.Context
import com.prinefen.ezledger.BuildConfig
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The app-users API under the app-users root: sign in, sign out and change the password. */
object AppUserApi {
    /** The server refused the request: its HTTP status, its code and its message. */
    class Refused(val status: Int, val code: String, message: String) : IOException(message)

    /**
     * The root is resolved on each call, so a change to the API base property reaches the next
     * request. Trailing slashes are dropped so that a path such as /login joins with a single
     * slash.
     */
    private fun root(): String = ApiBase.resolve(BuildConfig.APP_USER_API_BASE).trimEnd('/')

    /** Signs in; a refusal (wrong or empty credentials) throws [Refused] with the server's message. */
    suspend fun login(context: Context, username: String, password: String): AppAuthSession {
        val reply = call(context, "/login", "", JSONObject().put("username", username).put("password", password))
        val json = reply.optJSONObject("user") ?: JSONObject()
        val user = AppUser(
            id = json.optLong("id"),
            username = json.optString("username"),
            displayName = json.optString("display_name"),
            firstName = json.optString("first_name"),
            lastName = json.optString("last_name"),
            phone = json.optString("phone"),
            role = json.optString("role"),
        )
        /**
         * The active role starts as the user's own role, and owner status holds only when that
         * role is exactly "owner".
         */
        val session = AppAuthSession(reply.optString("token"), user, user.role, user.role == "owner")
        /**
         * A 2xx reply with no token, or with user id 0, still fails here; it is reported as status
         * 200 with the code invalid_reply.
         */
        if (!session.isLoggedIn) throw Refused(200, "invalid_reply", "The server sent no session")
        return session
    }

    suspend fun logout(context: Context, token: String) {
        call(context, "/logout", token, JSONObject())
    }

    /** Returns the server's confirmation; a wrong old password or an empty new one throws [Refused]. */
    suspend fun changePassword(context: Context, token: String, oldPassword: String, newPassword: String): String =
        call(context, "/password", token, JSONObject().put("old_password", oldPassword).put("new_password", newPassword))
            .optString("message")

    private suspend fun call(context: Context, path: String, token: String, body: JSONObject): JSONObject =
        withContext(Dispatchers.IO) {
            val connection = (URL(root() + path).openConnection() as HttpURLConnection).apply {
                requestMethod = "POST"
                connectTimeout = 12_000
                readTimeout = 20_000
                doOutput = true
                useCaches = false
                instanceFollowRedirects = false
                setRequestProperty("Accept", "application/json")
                setRequestProperty("Content-Type", "application/json; charset=UTF-8")
                setRequestProperty("X-EzLedger-Client", "1.30-FIELDQA")
                if (token.isNotBlank()) {
                    setRequestProperty("Authorization", "Bearer $token")
                    setRequestProperty("X-PrineFen-App-Session", token)
                }
                AppDeviceHeaders.apply(context, this)
            }
            try {
                connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                val status = connection.responseCode
                // Error replies are read from the error stream so the server's code and message
                // reach Refused; a null stream gives an empty body.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
                // A body that is not JSON becomes an empty object, so a failing status then gets
                // the message "HTTP <status>".
                val json = runCatching { JSONObject(raw) }.getOrDefault(JSONObject())
                // A missing success flag counts as true, so a 2xx reply fails only on an explicit
                // false.
                if (status !in 200..299 || !json.optBoolean("success", true)) {
                    throw Refused(status, json.optString("code"), json.optString("message").ifBlank { "HTTP $status" })
                }
                json
            } finally {
                connection.disconnect()
            }
        }
}
