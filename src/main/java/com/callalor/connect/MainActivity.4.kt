package com.callalor.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Label colour over the light enabled gradient; the loading label is white instead.
 */
private val Ink = Color(0xFF05070B)
/**
 * Cyan and Blue are the first two stops of the enabled gradient.
 */
private val Cyan = Color(0xFF67E8F9)
private val Blue = Color(0xFF60A5FA)

// Full-width gradient button; while loading it shows a spinner beside the label.
@Composable
private fun PremiumActionButton(enabled: Boolean, loading: Boolean, label: String, onClick: () -> Unit) {
    // Clip comes before background and clickable, so the gradient and the press ripple both follow
    // the 17dp corners. Only enabled blocks taps: a button with loading true and enabled true
    // still fires onClick. When disabled, the button dims to 0.78 alpha and switches to a
    // grey-blue gradient.
    Box(
        modifier = Modifier.fillMaxWidth().height(58.dp).alpha(if (enabled) 1f else 0.78f).clip(RoundedCornerShape(17.dp)).background(if (enabled) Brush.horizontalGradient(listOf(Cyan, Blue, Color(0xFFDDF7FF))) else Brush.horizontalGradient(listOf(Color(0xFF33505C), Color(0xFF34475A)))).clickable(enabled = enabled, role = Role.Button, onClick = onClick), contentAlignment = Alignment.Center
    ) { if (loading) Row(verticalAlignment = Alignment.CenterVertically) { CircularProgressIndicator(Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp, strokeCap = StrokeCap.Round); Spacer(Modifier.width(11.dp)); Text(label, color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = .8.sp) } else Text(label, color = Ink, fontSize = 13.sp, fontWeight = FontWeight.Black, letterSpacing = .8.sp) }
}
