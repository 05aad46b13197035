package com.callalor.connect

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

private val Green = Color(0xFF34D399)

private val Cyan = Color(0xFF67E8F9)

private val TextPrimary = Color(0xFFF8FAFC)

private val TextSecondary = Color(0xFF94A3B8)

val TextMuted = Color(0xFF7C8CA5)

@Composable
private fun BrandHeader() {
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
        // The weight takes all free width and pushes the badge to the right edge. It only works
        // inside a Row.
        Spacer(modifier = Modifier.weight(1f))
        // Clip comes first so the background takes the pill shape, and padding comes last so it
        // sits inside the border. The 0x33 and 0x12 alphas are about 20% and 7% opacity.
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
    // Hero has no container of its own, so its children go into the caller's layout; the spacers
    // assume a vertical parent. The 118dp box around the 92dp logo leaves a 13dp glow ring on each
    // side, (118 - 92) / 2. The 0x66 alpha is about 40% opacity.
    Box(
        Modifier
            .size(118.dp)
            .background(Brush.radialGradient(listOf(Color(0x6647B5FF), Color.Transparent))),
        contentAlignment = Alignment.Center
    ) {
        // Shadow comes before clip so the clip does not cut it away. Shadow, clip and border share
        // one 24dp shape so their edges line up.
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
    // This caps the line length on wide screens and has no effect on narrower ones.
    Text(
        "Notre application se connecte à votre Amazon Fire TV, installe la version officielle $ver et autorise ses futures mises à jour.",
        modifier = Modifier.widthIn(max = 500.dp),
        color = TextSecondary,
        fontSize = 16.sp,
        textAlign = TextAlign.Center,
        lineHeight = 24.sp
    )
}
