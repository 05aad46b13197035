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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

 // Colour constants and the status card composable that draws the install phase,
 // its step bar, progress and messages.

private val Line = Color(0xFF202C3A)
private val Cyan = Color(0xFF67E8F9)
private val Blue = Color(0xFF60A5FA)
private val Green = Color(0xFF34D399)
private val Amber = Color(0xFFFBBF24)
private val Red = Color(0xFFFB7185)
private val TextPrimary = Color(0xFFF8FAFC)
private val TextSecondary = Color(0xFF94A3B8)

@Composable
private fun StatusCard(state: InstallerUiState) {
    // Every phase not listed here is treated as in progress and shares the cyan accent.
    val accent = when (state.phase) {
        InstallPhase.SUCCESS -> Green
        InstallPhase.ERROR -> Red
        InstallPhase.WARNING -> Amber
        InstallPhase.IDLE -> Color(0xFF64748B)
        else -> Cyan
    }
    // During ERROR and WARNING the bar uses failedPhase, so it shows the step where the run
    // stopped rather than the terminal phase. For example, an ERROR with failedPhase TRANSFERRING
    // gives step 5. Any phase not listed below maps to 0.
    val step = when (if (state.phase == InstallPhase.ERROR || state.phase == InstallPhase.WARNING) state.failedPhase else state.phase) {
        InstallPhase.CONNECTING -> 1
        InstallPhase.DOWNLOADING -> 2
        InstallPhase.VERIFYING -> 3
        InstallPhase.AUTHORIZING_ADB -> 4
        InstallPhase.TRANSFERRING -> 5
        InstallPhase.INSTALLING -> 6
        // SUCCESS shares step 7 with the last working phase, so a finished run fills all seven
        // segments.
        InstallPhase.AUTHORIZING_UPDATES, InstallPhase.SUCCESS -> 7
        else -> 0
    }
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, accent.copy(alpha = 0.22f), RoundedCornerShape(22.dp)),
        shape = RoundedCornerShape(22.dp),
        colors = CardDefaults.cardColors(containerColor = accent.copy(alpha = 0.055f))
    ) {
        Column(modifier = Modifier.padding(18.dp)) {
            // Step 0 covers IDLE, unmapped phases and an unmapped failedPhase, and it hides both
            // the eyebrow and the step bar.
            if (step > 0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    val eyebrow = when (state.phase) {
                        InstallPhase.SUCCESS -> "TERMINÉ · 7/7"
                        InstallPhase.WARNING -> "INSTALLÉ · ÉTAPE 7 À TERMINER"
                        InstallPhase.ERROR -> "ÉCHEC · ÉTAPE $step/7"
                        else -> "ÉTAPE $step/7"
                    }
                    Text(
                        text = eyebrow,
                        color = accent,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Black,
                        letterSpacing = 0.8.sp
                    )
                    Spacer(Modifier.weight(1f))
                    // Only DOWNLOADING and TRANSFERRING report a measurable fraction, so the
                    // percentage text appears only for them. The bar below uses the same rule.
                    if (state.phase == InstallPhase.DOWNLOADING || state.phase == InstallPhase.TRANSFERRING) {
                        Text(
                            text = "${(state.progress * 100).toInt().coerceIn(0, 100)} %",
                            color = TextPrimary,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FontFamily.Monospace
                        )
                    }
                }
                Spacer(Modifier.height(8.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    repeat(7) { index ->
                        val segmentColor = when {
                            // These ERROR and WARNING branches must come before the generic index
                            // < step rule, or the stopping segment would be drawn cyan. An ERROR
                            // at step 5 gives four cyan segments, one red and two grey. A WARNING
                            // at step 7 gives six green segments and one amber.
                            state.phase == InstallPhase.ERROR && index == step - 1 -> Red
                            state.phase == InstallPhase.WARNING && index == step - 1 -> Amber
                            state.phase == InstallPhase.WARNING && index < step - 1 -> Green
                            // SUCCESS turns every completed segment green. All running phases show
                            // them cyan.
                            index < step -> if (state.phase == InstallPhase.SUCCESS) Green else Cyan
                            else -> Color(0xFF233142)
                        }
                        Box(
                            modifier = Modifier
                                .weight(1f)
                                .height(4.dp)
                                .clip(CircleShape)
                                .background(segmentColor)
                        )
                    }
                }
                Spacer(Modifier.height(15.dp))
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(
                    modifier = Modifier
                        .size(42.dp)
                        .clip(RoundedCornerShape(13.dp))
                        .background(accent.copy(alpha = 0.13f)),
                    contentAlignment = Alignment.Center
                ) {
                    // While busy, the spinner takes the place of the status glyph, so both are
                    // never shown at once.
                    if (state.isBusy) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp), color = accent, strokeWidth = 2.dp, strokeCap = StrokeCap.Round)
                    } else {
                        Text(
                            text = when (state.phase) {
                                InstallPhase.SUCCESS -> "✓"
                                InstallPhase.ERROR, InstallPhase.WARNING -> "!"
                                else -> "●"
                            },
                            color = accent,
                            fontSize = 18.sp,
                            fontWeight = FontWeight.Black
                        )
                    }
                }
                Spacer(Modifier.width(13.dp))
                Column(modifier = Modifier.weight(1f)) {
                    Text(state.title, color = TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                    Text(
                        state.message,
                        modifier = Modifier.padding(top = 3.dp),
                        color = TextSecondary,
                        fontSize = 13.sp,
                        lineHeight = 19.sp
                    )
                }
            }
            if (state.phase == InstallPhase.DOWNLOADING || state.phase == InstallPhase.TRANSFERRING) {
                Spacer(Modifier.height(16.dp))
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(6.dp)
                        .clip(CircleShape)
                        .background(Color(0x2238BDF8))
                ) {
                    Box(
                        modifier = Modifier
                            .fillMaxWidth(state.progress.coerceIn(0f, 1f))
                            .height(6.dp)
                            .clip(CircleShape)
                            .background(Brush.horizontalGradient(listOf(Cyan, Blue)))
                    )
                }
            }
            if (state.phase == InstallPhase.ERROR || state.phase == InstallPhase.SUCCESS || state.phase == InstallPhase.WARNING) {
                TextButton(
                    onClick = { },
                    modifier = Modifier.height(1.dp)
                ) {
                }
            }
            // The revocation instructions appear only after the app has been installed, which
            // covers both SUCCESS and WARNING.
            if (state.phase == InstallPhase.SUCCESS || state.phase == InstallPhase.WARNING) {
                Spacer(Modifier.height(12.dp))
                Box(Modifier.fillMaxWidth().height(1.dp).background(Line))
                Spacer(Modifier.height(12.dp))
                Text("RÉVOQUER L’AUTORISATION", color = Cyan, fontSize = 10.sp, fontWeight = FontWeight.Black, letterSpacing = 0.8.sp)
                Text(
                    "Fire OS : Paramètres › Ma Fire TV › Options pour les développeurs › Installer applis inconnues › Lumen Voyage › Désactivé. Désactivez aussi Débogage ADB après l’installation.\n\nAndroid : Paramètres › Applications › Accès spécial › Installer des applis inconnues › Lumen Voyage › Ne pas autoriser.",
                    modifier = Modifier.padding(top = 6.dp),
                    color = TextSecondary,
                    fontSize = 11.sp,
                    lineHeight = 17.sp
                )
            }
        }
    }
}
