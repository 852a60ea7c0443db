/*
 * Shows the integrations screen as one lazily built vertical list: a title, a summary card, one
 * card for each of ten fixed integrations, and then a note card. Each entry holds a short code, a
 * display name and an I18n description key. IntegrationCardContent renders each entry with the
 * Context read here.
 */
package com.prinefen.ezledger.ui.screens.integrations

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

@Composable
fun IntegrationsScreen() {
    // Read once during composition, because a composition local cannot be read from inside the
    // onClick lambda where the card needs it.
    val context = LocalContext.current
    val items = listOf(
        IntegrationItem("QB", "QuickBooks", "integration.quickbooks"),
        IntegrationItem("X", "Xero", "integration.xero"),
        IntegrationItem("FB", "FreshBooks", "integration.freshbooks"),
        IntegrationItem("ZB", "Zoho Books", "integration.zoho"),
        IntegrationItem("W", "Wave", "integration.wave"),
        IntegrationItem("S50", "Peachtree / Sage 50", "integration.sage50"),
        IntegrationItem("NS", "NetSuite", "integration.netsuite"),
        IntegrationItem("S", "Sage", "integration.sage"),
        IntegrationItem("D365", "Microsoft Dynamics 365", "integration.dynamics"),
        IntegrationItem("O", "Odoo", "integration.odoo")
    )
    LazyColumn(
        contentPadding = PaddingValues(bottom = 28.dp),
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        item { ScreenTitle("integration.title") }
        item { IntegrationSummaryCard() }
        // A Card's content lambda is a ColumnScope, which is the receiver that
        // IntegrationCardContent requires.
        items(items) { item -> Card { IntegrationCardContent(context, item) } }
        item { NoteCard("integration.note") }
    }
}
