/*
 * Draws one integration entry as a row: a 48 dp cream rounded tile holding IntegrationLogo, the
 * item's name over its translated description, and an Open button that passes the caller's Context
 * and the item to openIntegration. Because it extends ColumnScope, it can only be called inside a
 * column scope such as a Card's content, which is where IntegrationsScreen uses it.
 */
package com.prinefen.ezledger.ui.screens.integrations

import android.content.Context
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedButton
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
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

@Composable
fun ColumnScope.IntegrationCardContent(context: Context, item: IntegrationItem) {
    Row(modifier = Modifier.fillMaxWidth().padding(14.dp), verticalAlignment = Alignment.CenterVertically) {
        Surface(Modifier.size(48.dp), RoundedCornerShape(14.dp), cream) { IntegrationLogo(item) }
        // weight(1f) gives the text column the width left over by the fixed 48 dp logo and the
        // button. Long names or descriptions therefore wrap instead of pushing the button off the
        // row.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(item.name, fontWeight = FontWeight.Black, color = darkBrown)
            Text(I18n.t(item.descriptionKey), color = Color.Gray, fontSize = 10.sp)
        }
        OutlinedButton(onClick = { openIntegration(context, item) }) { Text(I18n.t("common.open")) }
    }
}
