/*
 * Shows a fixed five-step guide inside an AccountPage with no back action. It has an intro line,
 * then one white rounded card for each step, whose title and body texts come from I18n keys built
 * from the step number.
 */
package com.prinefen.ezledger.ui.screens.tutorial

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.screens.account.AccountPage
import com.prinefen.ezledger.ui.theme.darkBrown

/** A static guide to the app, one card a step. */
@Composable
fun TutorialScreen() {
    AccountPage(I18n.t("tutorial.title"), onBack = null) {
        Text(I18n.t("tutorial.intro"), fontSize = 13.sp, color = Color.Gray)
        (1..5).forEach { step ->
            Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp), color = Color.White) {
                Column(Modifier.padding(14.dp)) {
                    // Steps run from 1 to 5, so each step needs both a "tutorial.stepN.title" and
                    // a "tutorial.stepN.body" key. Adding a sixth step means widening the range
                    // and adding both keys.
                    Text(I18n.t("tutorial.step$step.title"), fontWeight = FontWeight.Black, color = darkBrown)
                    Text(I18n.t("tutorial.step$step.body"), fontSize = 13.sp, color = darkBrown)
                }
            }
        }
    }
}
