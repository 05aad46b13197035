/*
 * Drives MainActivity under Robolectric to check the access gate's code card: digit filtering and
 * grouping in the code field, the short-code error, a refused activation and the privacy link.
 * Assertions read both the semantics tree and the AccessViewModel state. The helper takes that
 * state from the activity's ViewModelProvider, so it is the same instance the screen uses. Each
 * test first waits for the code prompt, because the card may not be on screen as soon as the
 * activity starts.
 */
package com.callalor.connect

import android.content.Intent
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.text.TextLayoutResult
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AccessGateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private val codePrompt = "Saisissez le code à 8 chiffres remis par Studio Delta."

    /**
     * Reads the live value at call time, so each call sees the state left by the UI action just
     * before it.
     */
    private fun accessState() = ViewModelProvider(compose.activity)[AccessViewModel::class.java].uiState.value

    /**
     * Gets the colour a text node really draws with by running its GetTextLayoutResult semantics
     * action, which fills the list with its layouts. single() fails unless exactly one layout
     * comes back.
     */
    private fun colorOf(text: String): Color {
        val layouts = mutableListOf<TextLayoutResult>()
        compose.onNodeWithText(text).fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!(layouts)
        return layouts.single().layoutInput.style.color
    }

    /** Also the README's start command: it prints what the user sees. */
    @Test
    fun startEndsOnTheCodeCard() {
        compose.onNodeWithText("Votre accès client.").assertExists()
        compose.waitForText(codePrompt)
        println(compose.screenTexts().joinToString("\n", "---- screen ----\n", "\n----------------"))
    }

    @Test
    fun codeFieldKeepsEightDigitsAndDoneRefusesAShortCode() {
        compose.waitForText(codePrompt)
        // Letters are dropped and input stops at eight digits, so "12ab3456789" keeps 12345678,
        // which is displayed as two groups of four.
        compose.onNodeWithText("Code à 8 chiffres").performTextInput("12ab3456789")
        assertEquals("12345678", accessState().codeInput)
        compose.onNodeWithText("1234 5678").assertExists()

        // Four digits followed by the keyboard Done action must raise the length error in the
        // pinned colour instead of submitting the code.
        compose.onNodeWithText("Code à 8 chiffres").performTextReplacement("1234")
        compose.onNodeWithText("Code à 8 chiffres").performImeAction()
        val error = "Le code doit contenir exactement 8 chiffres."
        compose.onNodeWithText(error).assertExists()
        assertEquals(Color(0xFFFB7185), colorOf(error))
    }

    @Test
    fun activationIsRefusedByTheAccessServer() {
        compose.waitForText(codePrompt)
        compose.onNodeWithText("Code à 8 chiffres").performTextInput("12345678")
        compose.onNodeWithText("CONTINUER").performScrollTo().performClick()
        // Checked right after the click, before the server's answer arrives, so the phase is still
        // ACTIVATING. It must be back to LOCKED once the refusal message is on screen.
        assertEquals(AccessPhase.ACTIVATING, accessState().phase)
        compose.waitForText("Code non reconnu ou désactivé. Vérifiez les 8 chiffres puis réessayez.")
        assertEquals(AccessPhase.LOCKED, accessState().phase)
    }

    @Test
    fun privacyLinkOpensThePolicyPage() {
        compose.waitForText(codePrompt)
        compose.onNodeWithText("Politique de confidentialité").performScrollTo().performClick()
        val intent = shadowOf(compose.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://app-portal.example/connectfiretv/confidentialite/", intent.dataString)

        // A TV with no browser: nothing handles the link, the gate stays on the code card.
        shadowOf(compose.activity.application).checkActivities(true)
        compose.onNodeWithText("Politique de confidentialité").performClick()
        compose.onNodeWithText(codePrompt).assertExists()
    }
}
