/*
 * Lays out one full-width row below the status bar. It holds a brown square badge, the localized
 * app title, and a run of icon buttons built by HeaderButton. The title takes the width left over,
 * so the buttons keep their size and stay at the end. Each button only invokes the callback it was
 * given, and the header holds no state of its own.
 */
package com.prinefen.ezledger.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AutoAwesome
import androidx.compose.material.icons.filled.AutoFixHigh
import androidx.compose.material.icons.filled.DocumentScanner
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.prinefen.ezledger.core.i18n.I18n
import com.prinefen.ezledger.ui.theme.brown
import com.prinefen.ezledger.ui.theme.cream
import com.prinefen.ezledger.ui.theme.darkBrown

/**
 * The app's top bar: the mark and name, then the receipts, OCR and AI-settings buttons. The AI
 * button is brown while smart recognition is on and grey while it is off. With
 * [onSmartRecognizeUnclassified] a smart recognition button for the imported files without a
 * category stands before them.
 */
@Composable
fun BrandHeader(
    onOpenReceipts: () -> Unit,
    onOpenOcr: () -> Unit,
    onOpenAiSettings: () -> Unit,
    smartRecognitionEnabled: Boolean,
    onSmartRecognizeUnclassified: (() -> Unit)? = null,
) {
    Surface(Modifier.fillMaxWidth(), color = cream) {
        // statusBarsPadding adds the status bar inset on top of the fixed padding, so the row sits
        // below the status bar.
        Row(
            Modifier.fillMaxWidth().statusBarsPadding().padding(start = 16.dp, end = 6.dp, top = 6.dp, bottom = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.size(32.dp).background(brown, RoundedCornerShape(9.dp)), contentAlignment = Alignment.Center) {
                Text("Ez", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black)
            }
            // The title is weighted to take the width the badge and buttons leave. It is limited
            // to one line with an ellipsis, so a long localized title cannot push the buttons out
            // of the row.
            Text(
                I18n.t("brand.title"),
                modifier = Modifier.weight(1f).padding(start = 10.dp),
                color = darkBrown,
                fontSize = 19.sp,
                fontWeight = FontWeight.Black,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            // Buttons appear in call order: the optional smart recognition button, then receipts,
            // OCR and AI settings.
            onSmartRecognizeUnclassified?.let { HeaderButton(Icons.Filled.AutoFixHigh, I18n.t("brand.smart_recognize_unclassified"), brown, it) }
            HeaderButton(Icons.Filled.ReceiptLong, I18n.t("brand.receipts"), darkBrown, onOpenReceipts)
            HeaderButton(Icons.Filled.DocumentScanner, I18n.t("brand.ocr"), darkBrown, onOpenOcr)
            // The label switches between two i18n keys, so the content description tells the on or
            // off state, not only the tint.
            HeaderButton(
                Icons.Filled.AutoAwesome,
                I18n.t(if (smartRecognitionEnabled) "brand.ai_on" else "brand.ai_off"),
                if (smartRecognitionEnabled) brown else Color.Gray,
                onOpenAiSettings,
            )
        }
    }
}

/**
 * The description becomes the icon's content description, which is the button's only text.
 */
@Composable
private fun HeaderButton(icon: ImageVector, description: String, tint: Color, onClick: () -> Unit) {
    IconButton(onClick = onClick) { Icon(icon, description, tint = tint) }
}
