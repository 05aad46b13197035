package com.callalor.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Cyan = Color(0xFF67E8F9)
private val TextPrimary = Color(0xFFF8FAFC)
private val TextSecondary = Color(0xFF94A3B8)

/**
 * Emits three siblings with no container of its own, so call it from a Column or they will not
 * stack vertically.
 */
@Composable
private fun HowItWorks() {
    Text("AVANT DE COMMENCER", color = Cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.9.sp, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(13.dp))
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        GuideRow("1", "Activez le débogage ADB", "Sur la Fire TV : Paramètres › Ma Fire TV › Options pour les développeurs.")
        GuideRow("2", "Relevez l’adresse IPv4", "Paramètres › Réseau › Ethernet ou Wi-Fi connecté › État du réseau › Options avancées › Adresse IPv4.")
        GuideRow("3", "Utilisez le même réseau local", "Le téléphone doit être connecté au même réseau local que la Fire TV Stick ou le Fire TV Cube.")
        GuideRow("4", "Acceptez sur la télévision", "Sur la Fire TV, cochez « Toujours autoriser depuis cet ordinateur », puis sélectionnez « OK » ou « Autoriser ». Comparez l’empreinte affichée si elle est demandée.")
        // The blank line between the two paragraphs keeps the Fire OS and Android paths visually
        // separate.
        GuideRow("5", "Révoquez quand vous le souhaitez", "Fire OS : Paramètres › Ma Fire TV › Options pour les développeurs › Installer applis inconnues › Eric Évasion › Désactivé. Désactivez aussi Débogage ADB après l’installation.\n\nAndroid : Paramètres › Applications › Accès spécial › Installer des applis inconnues › Eric Évasion › Ne pas autoriser.")
    }
}

// Numbered step card: badge on the left, title and explanation stacked on the right.
@Composable
private fun GuideRow(step: String, title: String, body: String) {
    // Modifier order matters: clip comes first so the background is cut to the rounded corners,
    // and padding comes last so it insets the content inside the background and border instead of
    // around them.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .border(1.dp, Color(0x16FFFFFF), RoundedCornerShape(18.dp))
            .background(Color(0x760B1018))
            .padding(16.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top,
    ) {
        StepBadge(step)
        Spacer(Modifier.width(13.dp))
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, color = TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // A line height is set because bodies wrap over several lines.
            Text(body, color = TextSecondary, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}
