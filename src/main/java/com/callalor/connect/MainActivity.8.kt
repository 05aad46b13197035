package com.callalor.connect

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale

private val Cyan = Color(0xFF67E8F9)
private val TextPrimary = Color(0xFFF8FAFC)
val TextMuted = Color(0xFF7C8CA5)

/**
 * Clip precedes background so the fill is rounded, and the border reuses the same 11.dp shape so
 * outline and fill corners match. The text is centered in a fixed 34.dp square.
 */
@Composable private fun StepBadge(text: String) { Box(Modifier.size(34.dp).clip(RoundedCornerShape(11.dp)).background(Color(0x174DE8F9)).border(1.dp,Color(0x284DE8F9),RoundedCornerShape(11.dp)),Alignment.Center){Text(text,color=Cyan,fontSize=13.sp,fontWeight=FontWeight.Black)} }
/**
 * The value is drawn above its label, bold in the primary color, while the label is smaller and
 * muted.
 */
@Composable private fun TinyFact(label:String,value:String) { Column(verticalArrangement=Arrangement.Top, horizontalAlignment=Alignment.CenterHorizontally) { Text(value,color=TextPrimary,fontSize=12.sp,fontWeight=FontWeight.Bold); Text(label,color=TextMuted,fontSize=10.sp) } }
// Decimal megabytes (10^6 bytes), French formatting.
private fun formatMegabytes(bytes: Long) = String.format(Locale.FRANCE, "%.1f Mo", bytes / 1_000_000.0)
