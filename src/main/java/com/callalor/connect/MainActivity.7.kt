package com.callalor.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * The card's tints reuse this green's RGB with a smaller alpha byte, such as 0x0F34D399 for the
 * background, so they keep the same hue.
 */
private val Green = Color(0xFF34D399)
private val TextPrimary = Color(0xFFF8FAFC)

/**
 * This is internal rather than private, so other files in this module can use the same muted text
 * colour.
 */
internal val TextMuted = Color(0xFF7C8CA5)



// ── Carte sécurité ────────────────────────────────────────────

@Composable
private fun SecurityCard(code: String) {
    // Clip comes first so the border and tinted background follow the 20dp corners. Padding comes
    // last so it sits inside them.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(20.dp))
            .border(1.dp, Color(0x2234D399), RoundedCornerShape(20.dp))
            .background(Color(0x0F34D399))
            .padding(17.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        androidx.compose.foundation.layout.Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(30.dp)
                    .clip(CircleShape)
                    .background(Color(0x1F34D399)),
                contentAlignment = Alignment.Center
            ) {
                Text("✓", color = Green, fontWeight = FontWeight.Black)
            }

            Spacer(Modifier.width(10.dp))

            Column {
                Text(
                    text = "Connexion authentifiée Atlas Horizons",
                    color = TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold
                )

                Text(
                    text = "Empreinte à comparer sur la télévision",
                    color = TextMuted,
                    fontSize = 11.sp
                )
            }
        }

        Spacer(Modifier.height(12.dp))

        // Monospace text keeps every character the same width, so a long fingerprint that wraps
        // lines up for comparison with the one on the television.
        Text(
            text = code,
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0x38000000))
                .padding(12.dp),
            color = Green,
            fontSize = 11.sp,
            fontFamily = FontFamily.Monospace,
            textAlign = TextAlign.Center,
            lineHeight = 17.sp
        )
    }
}
