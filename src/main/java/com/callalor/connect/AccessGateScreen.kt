/*
 * Renders a full-screen access gate that asks for a numeric code, drawn entirely from one
 * AccessUiState plus four callbacks, with no state of its own beyond scroll position and focus.
 * AccessGateScreen draws the shared background and header, then picks one of three cards from
 * state.phase. A spinner card is shown while checking, a retry card when the phase is UNAVAILABLE,
 * and otherwise the code-entry card. Typed text, activation, retry and the switch to another code
 * all go back to the caller through the callbacks, and the next AccessUiState decides what is
 * drawn. The private composables share one colour palette and the AccessCard frame, so all three
 * cards look the same.
 */
package com.callalor.connect

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Read only by the privacy TextButton at the bottom of AccessGateScreen.
 */
private const val ACCESS_PRIVACY_URL = "https://app-portal.example/connectfiretv/confidentialite/"

/**
 * Palette shared by every composable in this file, so changing one value restyles the header, all
 * three cards and the footer together.
 */
private val AccessInk = Color(0xFF05070B)
private val AccessSurface = Color(0xFF0B1018)
private val AccessCyan = Color(0xFF67E8F9)
private val AccessBlue = Color(0xFF60A5FA)
private val AccessGreen = Color(0xFF34D399)
private val AccessRed = Color(0xFFFB7185)
private val AccessTextPrimary = Color(0xFFF8FAFC)
private val AccessTextSecondary = Color(0xFF94A3B8)
private val AccessTextMuted = Color(0xFF7C8CA5)

/**
 * Stateless entry point: it reads state.phase and state.message and passes each callback to the
 * card that uses it. onRetry and onUseAnotherCode reach only the unavailable card, while
 * onCodeChanged and onActivate reach only the code card. Nothing changes on screen until the
 * caller supplies a new state.
 */
@Composable
fun AccessGateScreen(
    state: AccessUiState,
    onCodeChanged: (String) -> Unit,
    onActivate: () -> Unit,
    onRetry: () -> Unit,
    onUseAnotherCode: () -> Unit,
) {
    // Read here, outside the click lambda, because composition locals can only be read during
    // composition; the captured context is later used to start the privacy intent.
    val context = LocalContext.current

    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    colors = listOf(Color(0xFF07101A), AccessInk, Color(0xFF030508)),
                ),
            ),
    ) {
        // Declared before the Column, so the Box draws this glow first and the content paints over
        // it; it is pinned to the top centre at a fixed 420dp whatever the screen size.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .size(420.dp)
                .background(
                    Brush.radialGradient(
                        listOf(
                            Color(0x3D2563EB),
                            Color.Transparent,
                        ),
                    ),
                ),
        )

        // imePadding together with verticalScroll lets the card be scrolled into view above the
        // on-screen keyboard instead of being covered by it; systemBarsPadding keeps content clear
        // of the status and navigation bars.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .systemBarsPadding()
                .imePadding()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .widthIn(max = 520.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                AccessBrandHeader()

                Spacer(Modifier.height(42.dp))

                // shadow comes before clip in the chain, so the shadow is drawn from the rounded
                // shape and is not cut away, while clip trims only the cropped image; all three
                // modifiers use the same 28dp shape so the shadow, clip and border line up.
                Image(
                    painter = painterResource(R.drawable.eric_evasion_logo),
                    contentDescription = "Logo Eric Évasion Connect",
                    modifier = Modifier
                        .size(112.dp)
                        .shadow(30.dp, RoundedCornerShape(28.dp))
                        .clip(RoundedCornerShape(28.dp))
                        .border(1.dp, Color(0x33FFFFFF), RoundedCornerShape(28.dp)),
                    contentScale = ContentScale.Crop,
                )

                Spacer(Modifier.height(26.dp))
                Text(
                    text = "Votre accès client.",
                    color = AccessTextPrimary,
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1.1).sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(8.dp))
                // Without fillMaxWidth this line wraps once it reaches 430dp, which keeps the
                // subtitle narrower than the card below it.
                Text(
                    text = "Une seule vérification pour accéder à Eric Évasion Connect.",
                    modifier = Modifier.widthIn(max = 430.dp),
                    color = AccessTextSecondary,
                    fontSize = 15.sp,
                    lineHeight = 22.sp,
                    textAlign = TextAlign.Center,
                )
                Spacer(Modifier.height(30.dp))

                // Only CHECKING and UNAVAILABLE get their own cards; every other phase, ACTIVATING
                // included, falls to the else branch and shows the code card, which reads the
                // phase again to lock its controls.
                when (state.phase) {
                    AccessPhase.CHECKING -> AccessLoadingCard(state.message)
                    AccessPhase.UNAVAILABLE -> AccessUnavailableCard(
                        message = state.message,
                        onRetry = onRetry,
                        onUseAnotherCode = onUseAnotherCode,
                    )
                    else -> AccessCodeCard(
                        state = state,
                        onCodeChanged = onCodeChanged,
                        onActivate = onActivate,
                    )
                }

                Spacer(Modifier.height(26.dp))
                // The green dot and the footer text sit in a Row with vertical centring, so the
                // dot stays level with the text.
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(
                        modifier = Modifier
                            .size(7.dp)
                            .clip(CircleShape)
                            .background(AccessGreen),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        text = "Connexion sécurisée · Aucun e-mail ni mot de passe demandé",
                        color = AccessTextMuted,
                        fontSize = 11.sp,
                        textAlign = TextAlign.Center,
                    )
                }

                // Opens the privacy policy page in an app that handles ACTION_VIEW for the URL,
                // using the context of this composition; without such an app the tap does nothing.
                TextButton(
                    onClick = {
                        try {
                            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ACCESS_PRIVACY_URL)))
                        } catch (e: ActivityNotFoundException) {
                        }
                    },
                ) {
                    Text(
                        text = "Politique de confidentialité",
                        color = AccessTextMuted,
                        fontSize = 11.sp,
                    )
                }
            }
        }
    }
}

/**
 * Lays out the dot, a two-line wordmark and a badge across the full width.
 */
@Composable
private fun AccessBrandHeader() {
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // background is applied before shadow in the chain, so the coloured circle is drawn by the
        // earlier modifier and the later shadow adds nothing around it.
        Box(
            modifier = Modifier
                .size(9.dp)
                .clip(CircleShape)
                .background(AccessGreen)
                .shadow(12.dp, CircleShape),
        )
        Spacer(Modifier.width(9.dp))
        Column(horizontalAlignment = Alignment.Start) {
            Text(
                text = "ERIC ÉVASION",
                color = AccessTextPrimary,
                fontSize = 13.sp,
                fontWeight = FontWeight.Black,
                letterSpacing = 2.2.sp,
            )
            Text(
                text = "CONNECT",
                color = AccessRed,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 2.6.sp,
            )
        }
        // weight(1f) makes this Spacer take all leftover width, which pushes the badge to the
        // right edge however long the wordmark is.
        Spacer(Modifier.weight(1f))
        Text(
            text = "ACCÈS CLIENT",
            modifier = Modifier
                .clip(CircleShape)
                .border(1.dp, AccessCyan.copy(alpha = 0.25f), CircleShape)
                .background(AccessCyan.copy(alpha = 0.07f))
                .padding(horizontal = 12.dp, vertical = 7.dp),
            color = AccessCyan,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
        )
    }
}

/**
 * Shows the caller's message under a spinner, with no buttons, so nothing on this card can send
 * input back.
 */
@Composable
private fun AccessLoadingCard(message: String) {
    AccessCard {
        CircularProgressIndicator(
            modifier = Modifier.size(34.dp),
            color = AccessCyan,
            strokeWidth = 3.dp,
        )
        Spacer(Modifier.height(18.dp))
        Text(
            text = message,
            color = AccessTextPrimary,
            fontSize = 15.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * Input card used for every phase that is neither CHECKING nor UNAVAILABLE. The same message field
 * serves both as a hint and as an error line, and its colour is chosen by the wording test below.
 */
@Composable
private fun AccessCodeCard(
    state: AccessUiState,
    onCodeChanged: (String) -> Unit,
    onActivate: () -> Unit,
) {
    val focusManager = LocalFocusManager.current
    // One flag drives three things: the disabled text field, the disabled button, and the button's
    // spinner label. While the phase is ACTIVATING, neither typing nor a second tap can call the
    // callbacks.
    val isActivating = state.phase == AccessPhase.ACTIVATING

    AccessCard {
        Text(
            text = "CODE D’ACCÈS ERIC ÉVASION CONNECT",
            color = AccessCyan,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(9.dp))
        // Example: a message containing "refusée" anywhere is drawn in AccessRed; a message with
        // none of the three words stays in AccessTextSecondary.
        Text(
            text = state.message,
            // Error messages are recognised by their wording and shown in red.
            color = if (state.message.contains("exactement") || state.message.contains("refusée") || state.message.contains("non reconnu")) {
                AccessRed
            } else {
                AccessTextSecondary
            },
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(18.dp))

        // The field is controlled: it always shows state.codeInput, so onCodeChanged must write
        // the new text back into the state or keystrokes will not appear. The visual
        // transformation changes only how the text is shown, not the value passed to
        // onCodeChanged.
        OutlinedTextField(
            value = state.codeInput,
            onValueChange = onCodeChanged,
            modifier = Modifier
                .fillMaxWidth()
                .shadow(12.dp, RoundedCornerShape(18.dp), ambientColor = AccessCyan.copy(alpha = 0.20f), spotColor = AccessCyan.copy(alpha = 0.20f)),
            enabled = !isActivating,
            textStyle = MaterialTheme.typography.headlineSmall.copy(
                color = AccessTextPrimary,
                fontWeight = FontWeight.Bold,
                fontFamily = FontFamily.Monospace,
                letterSpacing = 2.2.sp,
                textAlign = TextAlign.Center,
            ),
            label = { Text("Code à 8 chiffres") },
            placeholder = { Text("4827 1635") },
            visualTransformation = AccessCodeVisualTransformation,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Done,
            ),
            keyboardActions = KeyboardActions(
                onDone = {
                    focusManager.clearFocus()
                    onActivate()
                },
            ),
            singleLine = true,
            shape = RoundedCornerShape(18.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = AccessTextPrimary,
                unfocusedTextColor = AccessTextPrimary,
                disabledTextColor = AccessTextSecondary,
                focusedContainerColor = Color(0xFF0A2130),
                unfocusedContainerColor = Color(0xFF101D2A),
                disabledContainerColor = Color(0xFF101D2A),
                cursorColor = AccessCyan,
                focusedBorderColor = AccessCyan,
                unfocusedBorderColor = AccessBlue,
                focusedLabelColor = AccessCyan,
                unfocusedLabelColor = AccessCyan,
                focusedPlaceholderColor = AccessTextSecondary,
                unfocusedPlaceholderColor = AccessTextSecondary,
            ),
        )

        Spacer(Modifier.height(10.dp))
        Text(
            text = "Exemple : 4827 1635 · espaces et tirets acceptés",
            color = AccessTextMuted,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )

        Spacer(Modifier.height(18.dp))

        // Unlike the Done action, a tap here calls onActivate without clearing focus, so the
        // keyboard can stay open during activation.
        Button(
            onClick = onActivate,
            modifier = Modifier
                .fillMaxWidth()
                .height(54.dp),
            enabled = !isActivating,
            shape = RoundedCornerShape(17.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AccessCyan,
                contentColor = AccessInk,
                disabledContainerColor = AccessCyan.copy(alpha = 0.42f),
                disabledContentColor = AccessInk.copy(alpha = 0.70f),
            ),
        ) {
            // Button content is swapped, not overlaid, so while activating the spinner and the
            // verification label replace the CONTINUER label inside the same 54dp-high button.
            if (isActivating) {
                CircularProgressIndicator(
                    modifier = Modifier.size(22.dp),
                    color = AccessInk,
                    strokeWidth = 2.5.dp,
                )
                Spacer(Modifier.width(10.dp))
                Text("VÉRIFICATION…", fontWeight = FontWeight.Black)
            } else {
                Text("CONTINUER", fontWeight = FontWeight.Black, letterSpacing = 1.sp)
            }
        }
    }
}

/**
 * Offers two ways out and no input field: retry with the current code through onRetry, or go back
 * to code entry through onUseAnotherCode, which depends on the caller changing the phase.
 */
@Composable
private fun AccessUnavailableCard(
    message: String,
    onRetry: () -> Unit,
    onUseAnotherCode: () -> Unit,
) {
    AccessCard {
        Text(
            text = "VÉRIFICATION REQUISE",
            color = AccessRed,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.1.sp,
        )
        Spacer(Modifier.height(12.dp))
        Text(
            text = message,
            color = AccessTextSecondary,
            fontSize = 14.sp,
            lineHeight = 21.sp,
            textAlign = TextAlign.Center,
        )
        Spacer(Modifier.height(20.dp))
        // Unlike the activation button, this button has no disabled state, so each tap calls
        // onRetry, even repeated taps.
        Button(
            onClick = onRetry,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            shape = RoundedCornerShape(17.dp),
            colors = ButtonDefaults.buttonColors(
                containerColor = AccessCyan,
                contentColor = AccessInk,
            ),
        ) { Text("RÉESSAYER", fontWeight = FontWeight.Black) }
        TextButton(onClick = onUseAnotherCode) {
            Text("Utiliser un autre code", color = AccessCyan, fontSize = 12.sp)
        }
    }
}

/**
 * Frame shared by the three cards: the caller's content lambda becomes the body of a centred,
 * padded Column, so children stack vertically. Because of the ColumnScope receiver, children can
 * also use column-only modifiers.
 */
@Composable
private fun AccessCard(content: @Composable ColumnScope.() -> Unit) {
    // The border and the card shape both use a 26dp radius, so the outline follows the card's
    // rounded corners; the surface is 94% opaque, which lets the background glow show faintly
    // through the card.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .border(1.dp, Color(0x1FFFFFFF), RoundedCornerShape(26.dp)),
        shape = RoundedCornerShape(26.dp),
        colors = CardDefaults.cardColors(containerColor = AccessSurface.copy(alpha = 0.94f)),
        elevation = CardDefaults.cardElevation(defaultElevation = 16.dp),
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(22.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
            content = content,
        )
    }
}
