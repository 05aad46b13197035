/*
 * Test helpers that read the Compose semantics tree: they list the texts on screen, check for a
 * substring and wait until a text appears.
 */
package com.callalor.connect

import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot

/** The texts on the screen, top to bottom; an edited field's text is shown in brackets. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> {
    val texts = mutableListOf<String>()
    // Walks depth-first in child order over the unmerged tree, so each text node adds its own
    // strings once. A field's edited content is added in brackets after that node's label texts.
    fun walk(node: SemanticsNode) {
        node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
        node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += "[${it.text}]" }
        node.children.forEach(::walk)
    }
    walk(onRoot(useUnmergedTree = true).fetchSemanticsNode())
    return texts
}

/**
 * Substring match, so a text counts as present as soon as any node contains it.
 */
fun SemanticsNodeInteractionsProvider.hasText(text: String): Boolean =
    onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

/**
 * Polls hasText until it returns true; waitUntil throws once the timeout passes, which is 20
 * seconds by default.
 */
fun ComposeTestRule.waitForText(text: String, timeoutMs: Long = 20_000) = waitUntil(timeoutMs) { hasText(text) }
