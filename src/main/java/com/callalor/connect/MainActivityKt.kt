package com.callalor.connect

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Ink = Color(0xFF05070B)
private val Amber = Color(0xFFFBBF24)
internal val TextMuted = Color(0xFF7C8CA5)

/**
 * This screen holds no state of its own. It draws from state and accessState and reports every
 * user action through the callbacks.
 */
@Composable
internal fun InstallerScreen(
    state: InstallerUiState,
    accessState: AccessUiState,
    onCodeSubmit: (String) -> Unit,
    onConnect: () -> Unit,
    onDisconnect: () -> Unit,
    onChangeCode: () -> Unit,
) {
    val context = LocalContext.current
    val scroll = rememberScrollState()

    // Scroll back to the top whenever an install phase starts.
    LaunchedEffect(state.phase) {
        // The effect restarts on every phase change. A return to IDLE is skipped, so the user's
        // scroll position is kept when nothing is running.
        if (state.phase != InstallPhase.IDLE) scroll.animateScrollTo(0)
    }

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Color(0xFF07101A), Ink, Color(0xFF030508)))),
    ) {
        // Soft glow anchored at the top.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .size(380.dp)
                .background(
                    Brush.radialGradient(listOf(Color(0x3322D3EE), Color.Transparent)),
                ),
        )

        // systemBarsPadding and imePadding come before verticalScroll, so the insets shrink the
        // scrolling viewport instead of scrolling away with the content. The two padding calls
        // come after it, so they sit inside the scrolled content.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp)
                .padding(top = 18.dp, bottom = 36.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 600.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandHeader()

                // The status card exists only outside IDLE and sits just under the header, so the
                // scroll to the top above brings it into view.
                if (state.phase != InstallPhase.IDLE) {
                    Spacer(Modifier.height(18.dp))
                    StatusCard(state)
                }

                Spacer(Modifier.height(36.dp))
                Hero(
                    painterResource(R.drawable.eric_evasion_logo),
                    state.availableVersion,
                )

                Spacer(Modifier.height(32.dp))
                ConnectionCard(
                    state,
                    onCodeSubmit,
                    onConnect,
                    onDisconnect,
                )

                Spacer(Modifier.height(34.dp))
                HowItWorks()

                Spacer(Modifier.height(18.dp))
                SecurityCard(state.fingerprint)

                Spacer(Modifier.height(32.dp))
                Text(
                    text = "Aucune application tierce · Aucun ordinateur · Aucun root",
                    color = TextMuted,
                    fontSize = 12.sp,
                    letterSpacing = 0.3.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                Text("Nova Relais · Outil officiel", color = Color(0xFF3F4D60), fontSize = 11.sp)
                TextButton(onClick = {
                    context.startActivity(
                        Intent(Intent.ACTION_VIEW, Uri.parse("https://nova-relais.example/connectfiretv/confidentialite/")),
                    )
                }) { Text("Politique de confidentialité", color = TextMuted, fontSize = 11.sp) }
            }
            // This banner shows only for AUTHORIZED_OFFLINE. It sits outside the inner column,
            // below the privacy link.
            if (accessState.phase == AccessPhase.AUTHORIZED_OFFLINE) {
                Text(
                    "Mode hors ligne temporaire · accès revérifié dès que possible",
                    color = Amber,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // The explicit text color overrides the button's disabled content color, so the 0.45
            // alpha is what dims the label while busy.
            TextButton(onClick = onChangeCode, enabled = !state.isBusy) {
                Text(
                    "Changer de code d’accès",
                    color = TextMuted.copy(alpha = if (state.isBusy) 0.45f else 1f),
                    fontSize = 11.sp,
                )
            }
        }
    }
}
