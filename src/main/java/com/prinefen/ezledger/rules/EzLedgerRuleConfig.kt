package com.prinefen.ezledger.rules

import android.content.Context
import java.math.BigInteger
import java.security.MessageDigest
import org.json.JSONObject

/**
 * The rule set the pipeline runs with. current() gives the built-in defaults until a server
 * approved configuration is installed; an installed one is kept in preferences and restored when
 * the process starts.
 */
object EzLedgerRuleConfig {
    data class Config(
        val configVersion: String,
        val recognition: Recognition,
        val association: Association,
    )

    data class Recognition(val watermark: Watermark)

    data class Watermark(val enabled: Boolean)

    data class Association(
        val scoring: AssociationScoringRules,
        // How far around a receipt's time nearby media are looked for, and back.
        val photoTimeWindowMs: Long,
        val maxReceiptRescanPerEvidenceChange: Int,
    )

    /** The outcome of the last install or restore; [error] is blank when it succeeded. */
    data class LoadStatus(val error: String = "")

    private const val PREFS = "ezledger_rule_config"

    @Volatile
    private var current: Config = defaults()

    @Volatile
    private var currentSha256: String = ""

    @Volatile
    private var status = LoadStatus()

    fun current(): Config = current

    fun loadStatus(): LoadStatus = status

    /**
     * Installs a configuration the server approved, when [sha256] is the hash of [configJson] and
     * [version] is not older than the installed one (unless the server marks it a [rollback]).
     * Returns true when the rules changed; a refusal keeps the current rules and is told by
     * loadStatus().
     */
    fun installServerApproved(context: Context, configJson: String, version: String, sha256: String, rollback: Boolean): Boolean {
        val refusal = when {
            !sha256Of(configJson).equals(sha256.trim(), ignoreCase = true) -> "sha256 mismatch"
            !rollback && currentSha256.isNotEmpty() && isOlder(version, current.configVersion) ->
                "version $version is older than ${current.configVersion}"
            else -> null
        }
        if (refusal != null) {
            status = LoadStatus(refusal)
            return false
        }
        if (version == current.configVersion && sha256.equals(currentSha256, ignoreCase = true)) {
            status = LoadStatus()
            return false
        }
        val config = runCatching { parse(JSONObject(configJson), version) }.getOrElse {
            status = LoadStatus("invalid config: ${it.message}")
            return false
        }
        current = config
        currentSha256 = sha256.trim().lowercase()
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("config_json", configJson)
            .putString("config_version", version)
            .putString("sha256", currentSha256)
            .apply()
        status = LoadStatus()
        return true
    }

    /** Puts the last installed configuration back in force, or the built-in defaults when there is none. */
    fun restore(context: Context) {
        val prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val json = prefs.getString("config_json", null)
        val version = prefs.getString("config_version", null)
        val restored = if (json != null && version != null) runCatching { parse(JSONObject(json), version) } else null
        current = restored?.getOrNull() ?: defaults()
        currentSha256 = if (restored?.isSuccess == true) prefs.getString("sha256", "").orEmpty() else ""
        status = LoadStatus(restored?.exceptionOrNull()?.let { "invalid stored config: ${it.message}" }.orEmpty())
    }

    /**
     * Reads {"recognition": {"watermark": {"enabled"}}, "association": {"scoring": {…},
     * "photoTimeWindowMs", "maxReceiptRescanPerEvidenceChange"}}; what is missing keeps its default.
     */
    private fun parse(json: JSONObject, version: String): Config {
        val builtIn = defaults()
        val watermark = json.optJSONObject("recognition")?.optJSONObject("watermark") ?: JSONObject()
        val association = json.optJSONObject("association") ?: JSONObject()
        val scoring = AssociationScoringRules.fromJson(association.optJSONObject("scoring"))
        return Config(
            configVersion = version,
            recognition = Recognition(Watermark(watermark.optBoolean("enabled", builtIn.recognition.watermark.enabled))),
            association = Association(
                scoring = scoring,
                photoTimeWindowMs = association.optLong("photoTimeWindowMs", scoring.timeConditionalMinutes * 60_000L)
                    .coerceAtLeast(60_000L),
                maxReceiptRescanPerEvidenceChange = association.optInt(
                    "maxReceiptRescanPerEvidenceChange",
                    builtIn.association.maxReceiptRescanPerEvidenceChange,
                ).coerceAtLeast(0),
            ),
        )
    }

    // Compares the numbers in the versions part by part: "2026.10.2" is older than "2026.10.10".
    private fun isOlder(version: String, than: String): Boolean {
        val a = Regex("\\d+").findAll(version).map { it.value.toBigInteger() }.toList()
        val b = Regex("\\d+").findAll(than).map { it.value.toBigInteger() }.toList()
        for (i in 0 until maxOf(a.size, b.size)) {
            val x = a.getOrNull(i) ?: BigInteger.ZERO
            val y = b.getOrNull(i) ?: BigInteger.ZERO
            if (x != y) return x < y
        }
        return false
    }

    private fun sha256Of(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray(Charsets.UTF_8)).joinToString("") { "%02x".format(it) }

    fun defaults(): Config {
        val scoring = AssociationScoringRules.defaults()
        return Config(
            configVersion = "builtin",
            recognition = Recognition(Watermark(enabled = true)),
            association = Association(
                scoring = scoring,
                photoTimeWindowMs = scoring.timeConditionalMinutes * 60_000L,
                maxReceiptRescanPerEvidenceChange = 12,
            ),
        )
    }
}
