package com.prinefen.ezledger.rules

/**
 * The rule set the pipeline runs with. current() gives the built-in defaults until a server
 * approved configuration is installed.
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

    @Volatile
    private var current: Config = defaults()

    fun current(): Config = current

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
