package com.callalor.connect

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Cyan = Color(0xFF67E8F9)
private val Blue = Color(0xFF60A5FA)
private val TextPrimary = Color(0xFFF8FAFC)
private val TextSecondary = Color(0xFF94A3B8)

@Composable
private fun ConnectionCard(
    state: InstallerUiState,
    onIpChanged: (String) -> Unit,
    onConfirmInstall: () -> Unit,
    onReset: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // Plain remember, not rememberSaveable, so an open dialog is dropped on a configuration
    // change; this flag lives here rather than in InstallerUiState.
    var confirmationOpen by remember { mutableStateOf(false) }
    // Validation runs on the trimmed text, so stray leading or trailing spaces still count as a
    // valid address while the field keeps showing the raw input.
    val validIp = Ipv4Validator.isValid(state.ipAddress.trim())

    // Shared by the keyboard Done action and the main button. Done can fire whatever the button's
    // enabled state, so requiresInstallConfirmation is the only gate before the dialog opens.
    // Focus is cleared first so the keyboard closes even when the dialog stays shut.
    val requestInstallConfirmation: () -> Unit = {
        focusManager.clearFocus()
        if (requiresInstallConfirmation(state.phase, state.isBusy, validIp)) {
            confirmationOpen = true
        }
    }

    // The dialog is closed before onConfirmInstall runs, so it is never left open over the install
    // phases; cancelling only closes it.
    if (confirmationOpen) {
        InstallConfirmationDialog(
            state = state,
            onCancel = { confirmationOpen = false },
            onConfirm = {
                confirmationOpen = false
                onConfirmInstall()
            },
        )
    }

    // The border uses the same 26 dp rounding as the card shape so the outline follows the
    // corners.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(26.dp)),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = Color(0xE60B1018)),
        elevation = CardDefaults.cardElevation(defaultElevation = 14.dp),
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                StepBadge("1")
                Spacer(modifier = Modifier.width(11.dp))
                Column {
                    Text(
                        text = "Adresse de la Fire TV",
                        color = TextPrimary,
                        fontSize = 17.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        text = "IPv4 uniquement · port 5555",
                        color = Cyan.copy(alpha = 0.92f),
                        fontSize = 12.sp,
                    )
                }
            }

            Spacer(modifier = Modifier.height(14.dp))
            Text(
                text = "Pour la trouver : Paramètres › Réseau › Ethernet ou Wi-Fi connecté › État du réseau › Options avancées › Adresse IPv4.",
                color = TextSecondary,
                fontSize = 12.sp,
                lineHeight = 18.sp,
            )

            Spacer(modifier = Modifier.height(14.dp))
            // Disabled while busy so the address cannot change during an install; the Decimal
            // keyboard offers digits and a dot.
            OutlinedTextField(
                value = state.ipAddress,
                onValueChange = onIpChanged,
                enabled = !state.isBusy,
                singleLine = true,
                shape = RoundedCornerShape(17.dp),
                label = {
                    Text(
                        "IP de la Fire TV",
                        fontWeight = FontWeight.SemiBold,
                    )
                },
                placeholder = {
                    Text("192.168.1.25", fontFamily = FontFamily.Monospace)
                },
                suffix = {
                    Icon(
                        imageVector = Icons.Outlined.Wifi,
                        contentDescription = null,
                        tint = Cyan,
                        modifier = Modifier.size(22.dp),
                    )
                },
                keyboardOptions = KeyboardOptions(
                    keyboardType = KeyboardType.Decimal,
                    imeAction = ImeAction.Done,
                ),
                keyboardActions = KeyboardActions(
                    onDone = { requestInstallConfirmation() },
                ),
                textStyle = MaterialTheme.typography.bodyLarge.copy(
                    fontFamily = FontFamily.Monospace,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.4.sp,
                ),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = Color(0xFF0A2130),
                    unfocusedContainerColor = Color(0xFF101D2A),
                    focusedBorderColor = Cyan,
                    unfocusedBorderColor = Blue,
                    disabledBorderColor = Blue.copy(alpha = 0.45f),
                    focusedTextColor = TextPrimary,
                    unfocusedTextColor = TextPrimary,
                    disabledTextColor = TextSecondary,
                    focusedLabelColor = Cyan,
                    unfocusedLabelColor = Cyan,
                    focusedPlaceholderColor = TextSecondary,
                    unfocusedPlaceholderColor = Color(0xFFCBD5E1),
                    cursorColor = Cyan,
                ),
                modifier = Modifier
                    .fillMaxWidth()
                    .shadow(
                        elevation = 10.dp,
                        shape = RoundedCornerShape(17.dp),
                        ambientColor = Cyan.copy(alpha = 0.28f),
                        spotColor = Cyan.copy(alpha = 0.28f),
                    ),
            )

            // The status card is only shown while idle; in the other phases
            // the button label carries the current step.
            if (state.phase == InstallPhase.IDLE) {
                Spacer(Modifier.height(14.dp))
                StatusCard(state)
            }

            Spacer(modifier = Modifier.height(14.dp))
            // The button needs both an idle pipeline and a valid trimmed IPv4. That holds in the
            // reset phases too, so clearing the field disables "install on another" as well.
            val buttonEnabled = !state.isBusy && validIp
            val buttonText = when (state.phase) {
                // progress is scaled as a fraction and truncated by toInt, so 0.427 shows "42 %"
                // and 0.999 shows "99 %".
                InstallPhase.DOWNLOADING -> "TÉLÉCHARGEMENT ${(state.progress * 100).toInt()} %"
                InstallPhase.VERIFYING -> "VÉRIFICATION DU FICHIER"
                InstallPhase.CONNECTING -> "CONNEXION ADB"
                InstallPhase.AUTHORIZING_ADB -> "AUTORISATION SUR LA FIRE TV"
                InstallPhase.TRANSFERRING -> "TRANSFERT ${(state.progress * 100).toInt()} %"
                InstallPhase.INSTALLING -> "INSTALLATION SUR LA FIRE TV"
                InstallPhase.AUTHORIZING_UPDATES -> "AUTORISATION DES MISES À JOUR"
                InstallPhase.SUCCESS -> "INSTALLER SUR UNE AUTRE FIRE TV"
                InstallPhase.ERROR -> "RÉESSAYER"
                InstallPhase.WARNING -> "INSTALLER SUR UNE AUTRE FIRE TV"
                else -> "INSTALLER ET ACTIVER LES MISES À JOUR"
            }
            // SUCCESS and WARNING reset the screen for another device; every other phase, ERROR
            // included, goes back through the confirmation dialog.
            val onButtonClick: () -> Unit = {
                if (state.phase != InstallPhase.SUCCESS && state.phase != InstallPhase.WARNING) {
                    requestInstallConfirmation()
                } else {
                    focusManager.clearFocus()
                    onReset()
                }
            }
            PremiumActionButton(
                buttonEnabled,
                state.isBusy,
                buttonText,
                onButtonClick,
            )
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TinyFact("Version", state.availableVersion)
                // availableSize goes through formatMegabytes rather than being shown raw.
                TinyFact("Taille", formatMegabytes(state.availableSize))
                TinyFact("Source", "Officielle")
            }
        }
    }
}
