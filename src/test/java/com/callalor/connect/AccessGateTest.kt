package com.callalor.connect

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessGateTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    private fun waitForText(text: String, timeoutMs: Long = 15_000) =
        compose.waitUntil(timeoutMs) { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty() }

    @Test
    fun startEndsOnTheCodeCard() {
        compose.onNodeWithText("Votre accès client.").assertExists()
        waitForText("Saisissez le code à 8 chiffres remis par Studio Delta.")
        printScreen()
    }

    /** Prints the texts on the screen, top to bottom, as a user reads them (the README's start command). */
    private fun printScreen() {
        compose.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            val texts = mutableListOf<String>()
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
                node.children.forEach(::walk)
            }
            walk(root)
            println(texts.joinToString("\n", "---- screen ----\n", "\n----------------"))
        }
    }
}
