/*
 * Builds the activity's whole Compose interface: an access gate, and behind it a screen that
 * installs an app package on a remote device over local ADB. The activity collects
 * AccessViewModel's uiState and shows only one branch at a time. When access is authorized it
 * shows InstallerScreen, which is driven by InstallerViewModel; otherwise it shows
 * AccessGateScreen. Data flows one way: view-model state comes down as immutable values, and user
 * actions go up as callbacks that were bound to view-model methods in onCreate. Inside the
 * installer screen, InstallPhase decides the accent colour, the seven-segment step bar, the button
 * label and what the button does. Any install must first pass through a confirmation dialog that
 * ConnectionCard owns.
 */
package com.callalor.connect

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.viewModels
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Wifi
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import java.util.Locale

/**
 * Hosts both view models and forwards lifecycle signals. All rendering lives in the top-level
 * composables below.
 */
class MainActivity : ComponentActivity() {
    /**
     * Scoped to the activity through viewModels(), so the same instance survives configuration
     * changes. It is shared between the composition set up in onCreate and the onStart callback.
     */
    private val accessViewModel: AccessViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draws content behind transparent dark-styled system bars. This is why InstallerScreen
        // applies systemBarsPadding itself: without it, the header would sit under the status bar.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(android.graphics.Color.TRANSPARENT),
        )
        // Keeps the display awake while this window is visible, so the screen does not sleep
        // during a long download or transfer. Nothing in this activity clears the flag.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        setContent {
            EricEvasionConnectTheme {
                // collectAsState turns the view model's flow into Compose state, so each new
                // emission recomposes this block and can switch branches.
                val accessState by accessViewModel.uiState.collectAsState()

                // isAuthorized is the only switch between the two screens. When it turns false,
                // the installer UI leaves composition and the gate takes its place.
                if (accessState.isAuthorized) {
                    // viewModel() resolves through the activity's ViewModelStoreOwner, not through
                    // this branch. The installer view model and its state therefore persist after
                    // logout and come back unchanged if access is granted again.
                    val installerViewModel: InstallerViewModel = viewModel()
                    val installerState by installerViewModel.uiState.collectAsState()

                    // onChangeCode is wired to the same logout that the gate screen uses for "use
                    // another code". Changing the code from the installer therefore sends the user
                    // back to the gate.
                    InstallerScreen(
                        state = installerState,
                        accessState = accessState,
                        onIpChanged = installerViewModel::updateIp,
                        onConfirmInstall = installerViewModel::startInstallation,
                        onReset = installerViewModel::reset,
                        onChangeCode = accessViewModel::logout,
                    )
                } else {
                    // Every gate action (typing the code, activating, retrying validation,
                    // switching code) goes straight to AccessViewModel. This screen keeps no state
                    // of its own beyond what accessState carries.
                    AccessGateScreen(
                        state = accessState,
                        onCodeChanged = accessViewModel::updateCode,
                        onActivate = accessViewModel::activate,
                        onRetry = accessViewModel::retryValidation,
                        onUseAnotherCode = accessViewModel::logout,
                    )
                }
            }
        }
    }

    /**
     * onStart runs on first launch and every time the activity becomes visible again. The access
     * model is therefore told about each return to the foreground, not only about creation.
     */
    override fun onStart() {
        super.onStart()
        // Called after super.onStart, so the lifecycle is already STARTED when the access model
        // reacts.
        accessViewModel.onAppForegrounded()
    }
}

private const val PRIVACY_URL = "https://callalor.net/connectfiretv/confidentialite/"


/**
 * Palette as 0xAARRGGBB literals. The alpha byte is FF, so every colour is opaque, and translucent
 * variants elsewhere are made with copy(alpha = …).
 */
private val Ink = Color(0xFF05070B)
private val Surface = Color(0xFF0B1018)
private val SurfaceRaised = Color(0xFF101722)
private val Line = Color(0xFF202C3A)
private val Cyan = Color(0xFF67E8F9)
private val Blue = Color(0xFF60A5FA)
private val Green = Color(0xFF34D399)
private val Amber = Color(0xFFFBBF24)
private val Red = Color(0xFFFB7185)
private val TextPrimary = Color(0xFFF8FAFC)
private val TextSecondary = Color(0xFF94A3B8)
/**
 * Internal rather than private, so other files in this module can use the muted text colour. The
 * rest of the palette stays private to this file.
 */
internal val TextMuted = Color(0xFF7C8CA5)

@Composable
private fun EricEvasionConnectTheme(content: @Composable () -> Unit) {
    // Maps the palette onto a Material 3 dark scheme. Any role not listed here, such as
    // onSecondary or surfaceVariant, keeps the darkColorScheme default.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Cyan,
            onPrimary = Ink,
            secondary = Blue,
            background = Ink,
            onBackground = TextPrimary,
            surface = Surface,
            onSurface = TextPrimary,
            error = Red,
        ),
        content = content,
    )
}

/**
 * Asks for explicit consent before an install starts. Only onConfirm leads to the caller's install
 * callback.
 */
@Composable
private fun InstallConfirmationDialog(
    state: InstallerUiState,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    // onDismissRequest (back press or tapping outside) calls the same onCancel as the cancel
    // button, so any way of leaving the dialog without confirming starts nothing.
    AlertDialog(
        onDismissRequest = onCancel,
        title = { Text("Mettre à jour Horizon Libre ?") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The size comes from formatMegabytes, and the address is trimmed the same way
                // ConnectionCard trims it for validation. The dialog therefore names the exact
                // address that passed the check.
                Text(
                    text = "Vous allez télécharger l’APK officiel Horizon Libre (${formatMegabytes(state.availableSize)}), vérifier son intégrité et sa signature, puis l’installer sur l’appareil distant ${state.ipAddress.trim()} via la connexion ADB locale.",
                    color = TextSecondary,
                    lineHeight = 20.sp,
                )
                // Set in SemiBold primary text so the grant of future-update permission stands out
                // from the plain description above it.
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

// Full-width gradient button; while loading it shows a spinner beside the label.
@Composable
private fun PremiumActionButton(enabled: Boolean, loading: Boolean, label: String, onClick: () -> Unit) {
    // Enabled and loading are independent flags. When disabled, the button swaps to a grey-blue
    // gradient at 0.78 alpha and clickable ignores taps. When loading, the label turns white
    // beside a spinner. In ConnectionCard, loading is isBusy and enabled requires !isBusy, so a
    // loading button there is always disabled.
    Box(
        modifier = Modifier.fillMaxWidth().height(58.dp).alpha(if (enabled) 1f else 0.78f).clip(RoundedCornerShape(17.dp)).background(if (enabled) Brush.horizontalGradient(listOf(Cyan, Blue, Color(0xFFDDF7FF))) else Brush.horizontalGradient(listOf(Color(0xFF33505C), Color(0xFF34475A)))).clickable(enabled = enabled, role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center
    ) { if (loading) Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp, strokeCap = StrokeCap.Round); Spacer(Modifier.width(11.dp)); Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = .8.sp) } else Text(label, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = .8.sp) }
}

// The status card composable that draws the install phase, its step bar, progress and messages.

@Composable
private fun StatusCard(state: InstallerUiState) {
    // Terminal phases get their own colour and idle gets slate. Every other phase, meaning every
    // step still in progress, shares cyan.
    val accent = when (state.phase) {
        InstallPhase.SUCCESS -> Green
        InstallPhase.ERROR -> Red
        InstallPhase.WARNING -> Amber
        InstallPhase.IDLE -> Color(0xFF64748B)
        else -> Cyan
    }
    // On ERROR or WARNING the bar shows where the run stopped, using failedPhase instead of the
    // phase itself. For example, a failure while TRANSFERRING gives step 5. IDLE, or a failedPhase
    // outside this list, gives 0.
    val step = when (if (state.phase == InstallPhase.ERROR || state.phase == InstallPhase.WARNING) state.failedPhase else state.phase) {
        InstallPhase.CONNECTING -> 1
        InstallPhase.DOWNLOADING -> 2
        InstallPhase.VERIFYING -> 3
        InstallPhase.AUTHORIZING_ADB -> 4
        InstallPhase.TRANSFERRING -> 5
        InstallPhase.INSTALLING -> 6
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
            // A step of 0 hides the eyebrow line and the segmented bar, so idle shows only the
            // icon, title and message.
            if (step > 0) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // WARNING is labelled as step 7 whatever step is. That wording fits a run that
                    // installed but did not finish the last step.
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
                    // A percentage appears only in the two phases that report progress. For
                    // example, progress 0.374 × 100 gives 37, shown as "37 %". coerceIn keeps
                    // out-of-range values between 0 and 100.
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
                    // The rules are checked in order, and the first match wins. ERROR at step 5
                    // gives segments 0–3 cyan, segment 4 red and 5–6 dark. WARNING at step 7 gives
                    // 0–5 green and segment 6 amber. SUCCESS at step 7 gives all seven green.
                    repeat(7) { index ->
                        val segmentColor = when {
                            state.phase == InstallPhase.ERROR && index == step - 1 -> Red
                            state.phase == InstallPhase.WARNING && index == step - 1 -> Amber
                            state.phase == InstallPhase.WARNING && index < step - 1 -> Green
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
                    // A spinner replaces the glyph only while isBusy. Finished states show ✓ or !,
                    // and anything else shows a dot.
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
            // The track is always full width. The inner bar takes a fraction of it equal to
            // progress clamped to 0..1, so 0.5 fills half the track and values above 1 stop at
            // full.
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
            // Once the app is installed (success or warning), shows how to withdraw the install
            // permission and turn off ADB debugging on the remote device.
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

/**
 * Emits a header, a spacer and a Column with no wrapping layout. These three land directly in the
 * caller's Column and follow its alignment and spacing.
 */
@Composable
private fun HowItWorks() {
    Text("AVANT DE COMMENCER", color = Cyan, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.9.sp, modifier = Modifier.fillMaxWidth())
    Spacer(Modifier.height(13.dp))
    // The guide content is static. The numbers are plain strings passed to StepBadge, not derived
    // from the position of each row.
    Column(verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        GuideRow("1", "Activez le débogage ADB", "Sur la Fire TV : Paramètres › Ma Fire TV › Options pour les développeurs.")
        GuideRow("2", "Relevez l’adresse IPv4", "Paramètres › Réseau › Ethernet ou Wi-Fi connecté › État du réseau › Options avancées › Adresse IPv4.")
        GuideRow("3", "Utilisez le même réseau local", "Le téléphone doit être connecté au même réseau local que la Fire TV Stick ou le Fire TV Cube.")
        GuideRow("4", "Acceptez sur la télévision", "Sur la Fire TV, cochez « Toujours autoriser depuis cet ordinateur », puis sélectionnez « OK » ou « Autoriser ». Comparez l’empreinte affichée si elle est demandée.")
        GuideRow("5", "Révoquez quand vous le souhaitez", "Fire OS : Paramètres › Ma Fire TV › Options pour les développeurs › Installer applis inconnues › Eric Évasion › Désactivé. Désactivez aussi Débogage ADB après l’installation.\n\nAndroid : Paramètres › Applications › Accès spécial › Installer des applis inconnues › Eric Évasion › Ne pas autoriser.")
    }
}

// Numbered step card: badge on the left, title and explanation stacked on the right.
@Composable
private fun GuideRow(step: String, title: String, body: String) {
    // Modifier order matters here. Clip and border come before background, so the fill stays
    // inside the rounded shape, and padding comes last, so the 16 dp sits inside the painted area.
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
            Text(body, color = TextSecondary, fontSize = 13.sp, lineHeight = 19.sp, modifier = Modifier.padding(top = 4.dp))
        }
    }
}

// ── Carte sécurité ────────────────────────────────────────────

@Composable
private fun SecurityCard(fingerprint: String) {
    // Shows the fingerprint string exactly as the installer state provides it, in monospace and
    // centred, so the user can compare it character by character with the one shown on the
    // television.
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
        Row(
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

        Text(
            text = fingerprint,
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

/**
 * Fixed 34 dp rounded badge. It is used for the guide rows and for the connection card's own step
 * marker.
 */
@Composable private fun StepBadge(text: String) { Box(Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(Color(0x174DE8F9)).border(1.dp,Color(0x284DE8F9),RoundedCornerShape(11.dp)),Alignment.Center){Text(text,color=Cyan,fontSize=13.sp,fontWeight=FontWeight.Black)} }
/**
 * Stacks the value above its label, the reverse of the usual label-then-value order.
 */
@Composable private fun TinyFact(label:String,value:String) { Column(verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.CenterHorizontally) { Text(value,color=TextPrimary,fontSize=12.sp,fontWeight=FontWeight.Bold); Text(label,color=TextMuted,fontSize=10.sp) } }
// Decimal megabytes (10^6 bytes), French formatting.
private fun formatMegabytes(bytes: Long) = String.format(Locale.FRANCE, "%.1f Mo", bytes / 1_000_000.0)

/**
 * Lays out the installer page as one centred, scrollable column. The status card sits at the top
 * only while an install is active.
 */
@Composable
internal fun InstallerScreen(
    state: InstallerUiState,
    accessState: AccessUiState,
    onIpChanged: (String) -> Unit,
    onConfirmInstall: () -> Unit,
    onReset: () -> Unit,
    onChangeCode: () -> Unit,
) {
    // Captured during composition, because the click handler below runs outside composition and
    // needs a context to start an activity.
    val context = LocalContext.current
    val scroll = rememberScrollState()

    // Scroll back to the top whenever an install phase starts.
    LaunchedEffect(state.phase) {
        // The effect is keyed on phase, so it restarts on every phase change. Any move to a
        // non-idle phase scrolls to the top, where the status card now appears. Returning to IDLE
        // leaves the scroll where it is.
        if (state.phase != InstallPhase.IDLE) scroll.animateScrollTo(0)
    }

    // Layered background: a vertical gradient fills the screen, and a 380 dp radial glow is drawn
    // over its top centre.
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

        // The inset paddings come before verticalScroll, so system bars and the keyboard shrink
        // the scroll viewport instead of scrolling away with the content. The keyboard therefore
        // never covers the last items.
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
            // fillMaxWidth followed by widthIn(max = 600) gives a width of min(parent, 600 dp). On
            // wide screens the content stays centred at 600 dp.
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 600.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                BrandHeader()

                // At most one status card shows at a time. While idle it sits inside
                // ConnectionCard, and in every other phase it moves up here.
                if (state.phase != InstallPhase.IDLE) {
                    Spacer(Modifier.height(18.dp))
                    StatusCard(state)
                }

                Spacer(Modifier.height(36.dp))
                // The version string is passed through to the hero's description text.
                Hero(
                    painterResource(R.drawable.eric_evasion_logo),
                    state.availableVersion,
                )

                Spacer(Modifier.height(32.dp))
                ConnectionCard(
                    state,
                    onIpChanged,
                    onConfirmInstall,
                    onReset,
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
                // If no activity can handle the view intent, ActivityNotFoundException is caught
                // and the tap simply does nothing.
                TextButton(onClick = {
                    try {
                        context.startActivity(
                            Intent(Intent.ACTION_VIEW, Uri.parse("https://nova-relais.example/connectfiretv/confidentialite/")),
                        )
                    } catch (e: ActivityNotFoundException) {
                    }
                }) { Text("Politique de confidentialité", color = TextMuted, fontSize = 11.sp) }
            }
            // Shown only when access was granted without a server check. The banner sits outside
            // the 600 dp column and is centred by the outer column.
            if (accessState.phase == AccessPhase.AUTHORIZED_OFFLINE) {
                Text(
                    "Mode hors ligne temporaire · accès revérifié dès que possible",
                    color = Amber,
                    fontSize = 11.sp,
                    textAlign = TextAlign.Center,
                )
            }
            // Disabled while an install is busy, so logging out cannot swap this screen for the
            // gate mid-run. The label is dimmed to 0.45 alpha to match.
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

@Composable
private fun BrandHeader() {
    // Static branding row. A weighted spacer pushes the pill badge to the far right edge.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Box(
            Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(Green)
                .shadow(12.dp, CircleShape)
        )
        Spacer(modifier = Modifier.width(9.dp))
        Column {
            Text(
                "NOVA HORIZON", color = TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Black,
                letterSpacing = 2.2.sp
            )
            Text(
                "CONNECT", color = TextMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold,
                letterSpacing = 2.6.sp
            )
        }
        Spacer(modifier = Modifier.weight(1f))
        Text(
            "OUTIL OFFICIEL",
            modifier = Modifier
                .clip(CircleShape)
                .border(1.dp, Color(0x334DE8F9), CircleShape)
                .background(Color(0x124DE8F9))
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = Cyan, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp
        )
    }
}

// Logo inside a radial glow, followed by the title lines and the install description.
@Composable
private fun Hero(appIcon: Painter, ver: String) {
    // A 92 dp rounded logo sits centred inside a 118 dp radial glow. Below it are the two-line
    // headline and a description that interpolates ver.
    Box(
        Modifier
            .size(118.dp)
            .background(Brush.radialGradient(listOf(Color(0x6647B5FF), Color.Transparent))),
        contentAlignment = Alignment.Center
    ) {
        Image(
            appIcon,
            contentDescription = "Logo Nova Horizon",
            contentScale = ContentScale.Crop,
            modifier = Modifier
                .size(92.dp)
                .shadow(28.dp, RoundedCornerShape(24.dp))
                .clip(RoundedCornerShape(24.dp))
                .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(24.dp))
        )
    }
    Spacer(modifier = Modifier.height(20.dp))
    Text(
        "Installez Nova Horizon.",
        color = TextPrimary,
        fontSize = 34.sp,
        fontWeight = FontWeight.Black,
        lineHeight = 38.sp,
        letterSpacing = (-1.4).sp,
        textAlign = TextAlign.Center
    )
    Text(
        "Sans intermédiaire.",
        color = Cyan,
        fontSize = 34.sp,
        fontWeight = FontWeight.Black,
        lineHeight = 38.sp,
        letterSpacing = (-1.4).sp,
        textAlign = TextAlign.Center
    )
    Spacer(modifier = Modifier.height(14.dp))
    Text(
        "Notre application se connecte à votre Amazon Fire TV, installe la version officielle $ver et autorise ses futures mises à jour.",
        modifier = Modifier.widthIn(max = 500.dp),
        color = TextSecondary,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
    )
}

@Composable
private fun ConnectionCard(
    state: InstallerUiState,
    onIpChanged: (String) -> Unit,
    onConfirmInstall: () -> Unit,
    onReset: () -> Unit,
) {
    // Used to drop focus and hide the keyboard before the dialog opens or a reset runs.
    val focusManager = LocalFocusManager.current
    // Plain remember, not rememberSaveable, so an open dialog closes again after a configuration
    // change.
    var confirmationOpen by remember { mutableStateOf(false) }
    // Validity is recomputed on every recomposition from the trimmed text, so surrounding spaces
    // never make an address invalid.
    val validIp = Ipv4Validator.isValid(state.ipAddress.trim())

    // Shared by the keyboard's Done action and the main button. It always clears focus, but opens
    // the dialog only when requiresInstallConfirmation accepts the current phase, the busy flag
    // and the validity.
    val requestInstallConfirmation: () -> Unit = {
        focusManager.clearFocus()
        if (requiresInstallConfirmation(state.phase, state.isBusy, validIp)) {
            confirmationOpen = true
        }
    }

    // Confirming closes the dialog before starting the install, so the dialog is gone as the phase
    // moves away from idle.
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

    // The card holds the address field, the idle status card, the action button and three facts:
    // version, size and source.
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
            // Editing is locked while busy, so the address cannot change during a run.
            // KeyboardType.Decimal asks for a digits-and-dot keypad.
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
                // StatusCard hides its step bar while idle (step 0), so only its icon, title and
                // message appear here.
                Spacer(Modifier.height(14.dp))
                StatusCard(state)
            }

            Spacer(modifier = Modifier.height(14.dp))
            // The button needs both no run in progress and a valid address. In SUCCESS or WARNING
            // it still requires a valid address before it can reset.
            val buttonEnabled = !state.isBusy && validIp
            // The label carries the live step. Progress is not clamped here, unlike StatusCard, so
            // 0.42 shows "TÉLÉCHARGEMENT 42 %".
            val buttonText = when (state.phase) {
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
            // SUCCESS and WARNING reset the screen for another device. Every other phase, ERROR's
            // retry included, goes through the confirmation path.
            val onButtonClick: () -> Unit = {
                if (state.phase != InstallPhase.SUCCESS && state.phase != InstallPhase.WARNING) {
                    requestInstallConfirmation()
                } else {
                    focusManager.clearFocus()
                    onReset()
                }
            }
            // Passes isBusy as loading, so the spinner shows exactly while the button is disabled
            // by a run.
            PremiumActionButton(
                buttonEnabled,
                state.isBusy,
                buttonText,
                onButtonClick,
            )
            // Size goes through formatMegabytes (decimal megabytes, French formatting). For
            // example, 52,400,000 bytes reads "52,4 Mo".
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 14.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top,
            ) {
                TinyFact("Version", state.availableVersion)
                TinyFact("Taille", formatMegabytes(state.availableSize))
                TinyFact("Source", "Officielle")
            }
        }
    }
}
