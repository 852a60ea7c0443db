/*
 * Checks that AssociationScoringRules.fromJson lays partial JSON over the defaults and clamps what
 * it reads.
 */
package com.prinefen.ezledger.rules

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Runs on the Android host: org.json is Android's own here. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class AssociationScoringRulesTest {
    @Test
    fun partialConfigKeepsDefaultsAndIsClamped() {
        // Results: timeVeryStrongMinutes 90 becomes 60, timeStrongMinutes 30 becomes 60,
        // sameDeviceScore 40 becomes 12, and the non-numeric brandScore keeps its default.
        val rules = AssociationScoringRules.fromJson(
            JSONObject("""{"timeVeryStrongMinutes": 90, "timeStrongMinutes": 30, "brandScore": "x", "sameDeviceScore": 40}""")
        )
        val defaults = AssociationScoringRules.defaults()
        assertEquals(60, rules.timeVeryStrongMinutes)
        assertEquals(60, rules.timeStrongMinutes)
        assertEquals(defaults.brandScore, rules.brandScore)
        assertEquals(12, rules.sameDeviceScore)
        // A null object gives the defaults unchanged.
        assertEquals(defaults, AssociationScoringRules.fromJson(null))
    }
}
