/*
 * Holds the shared pieces of the integrations screens: the data class for an offered product, the
 * map from a product code to the site it opens, and small composables for the title, the logo, the
 * summary card and the note card. openIntegration looks up the item's code in that map and starts
 * a view intent for the site, so a card whose code has no entry does nothing when tapped. Texts
 * come from I18n keys, either passed in or fixed here, and colours come from the shared theme.
 */
package com.prinefen.ezledger.ui.screens.integrations

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

/** An accounting product the integrations page offers: its short code, its name, its description key. */
data class IntegrationItem(val code: String, val name: String, val descriptionKey: String)

// The provider's site each card opens, by the item's code.
private val IntegrationSites = mapOf(
    "QB" to "https://quickbooks.intuit.com",
    "X" to "https://www.xero.com",
    "FB" to "https://www.freshbooks.com",
    "ZB" to "https://www.zoho.com/books",
    "W" to "https://www.waveapps.com",
    "S50" to "https://www.sage.com/en-us/sage-50-accounting",
    "NS" to "https://www.netsuite.com",
    "S" to "https://www.sage.com",
    "D365" to "https://dynamics.microsoft.com",
    "O" to "https://www.odoo.com",
)

/** Opens the provider's site in the browser; without a browser nothing happens. */
fun openIntegration(context: Context, item: IntegrationItem) {
    /**
     * A code missing from the site map returns at once, without building or sending an intent.
     */
    val site = IntegrationSites[item.code] ?: return
    /**
     * FLAG_ACTIVITY_NEW_TASK lets the intent start from any Context, including a non-activity one
     * such as the application context.
     */
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(site)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        // When no installed app can view the address, the exception is caught and ignored, so the
        // tap has no visible effect.
        context.startActivity(intent)
    } catch (_: ActivityNotFoundException) {
    }
}

/** The item's initials as its logo. */
@Composable
fun IntegrationLogo(item: IntegrationItem) {
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        // A code longer than two characters gets 12 sp, and a one- or two-character code gets 16
        // sp, so longer codes are drawn smaller inside the same centred box.
        Text(item.code, color = brown, fontSize = if (item.code.length > 2) 12.sp else 16.sp, fontWeight = FontWeight.Black)
    }
}

/**
 * A page heading read from the given I18n key, padded on the sides and top only.
 */
@Composable
fun ScreenTitle(key: String) {
    Text(
        I18n.t(key),
        Modifier.padding(start = 16.dp, end = 16.dp, top = 12.dp),
        fontSize = 22.sp,
        fontWeight = FontWeight.Black,
        color = darkBrown,
    )
}

@Composable
fun IntegrationSummaryCard() {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(18.dp), color = cream) {
        Column(Modifier.padding(14.dp)) {
            Text(I18n.t("import.integration_products"), fontWeight = FontWeight.Black, color = darkBrown)
            Text(I18n.t("import.integration_summary"), fontSize = 13.sp, color = darkBrown)
        }
    }
}

/**
 * A small grey note on a white card; it takes an I18n key rather than the final text.
 */
@Composable
fun NoteCard(key: String) {
    Surface(Modifier.fillMaxWidth().padding(horizontal = 16.dp), shape = RoundedCornerShape(14.dp), color = Color.White) {
        Text(I18n.t(key), Modifier.padding(12.dp), fontSize = 12.sp, color = Color.Gray)
    }
}
