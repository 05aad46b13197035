package com.callalor.connect

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// This file is one part of MainActivity.kt. It holds the install confirmation dialog.
// Used here, declared in other parts:
//   private fun formatMegabytes(bytes: Long): String

private val SurfaceRaised = Color(0xFF101722)
private val TextPrimary = Color(0xFFF8FAFC)
private val TextSecondary = Color(0xFF94A3B8)

@Composable
private fun InstallConfirmationDialog(
    state: InstallerUiState,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // Back press or a tap outside calls onCancel, so dismissal counts as Annuler; only the confirm
    // button calls onConfirm.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Mettre à jour Horizon Libre ?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // availableSize is passed to formatMegabytes as bytes; the address is trimmed so
                // stray whitespace from input does not appear in the sentence.
                Text(
                    text = "Vous allez télécharger l’APK officiel Horizon Libre (${formatMegabytes(state.availableSize)}), vérifier son intégrité et sa signature, puis l’installer sur l’appareil distant ${state.ipAddress.trim()} via la connexion ADB locale.",
                    color = TextSecondary,
                    lineHeight = 20.sp,
                )
                // Overrides textContentColor with TextPrimary and SemiBold so the permission
                // notice stands out from the description above.
                Text(
                    text = "Horizon Libre recevra aussi l’autorisation d’installer ses futures mises à jour. Vous pourrez retirer cette autorisation à tout moment dans les paramètres de l’appareil.",
                    color = TextPrimary,
                    lineHeight = 20.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        },
        confirmButton = {
            Button(onClick = onConfirm) { Text("Télécharger et installer") }
        },
        dismissButton = {
            TextButton(onClick = onCancel) { Text("Annuler") }
        },
        containerColor = SurfaceRaised,
        titleContentColor = TextPrimary,
        textContentColor = TextSecondary,
    )
}
