/*
 * Defines the app's fixed colours as Compose Color constants. Each is a 32-bit ARGB value whose
 * 0xFF alpha byte makes it fully opaque.
 */
package com.zallevo.expensecounter

import androidx.compose.ui.graphics.Color

object Pal {
    val Bg = Color(0xFF0B0B0D)
    val Surface = Color(0xFF151416)
    val Surface2 = Color(0xFF1E1C1D)
    val line = Color(0xFF2E2927)
    val GoldHi = Color(0xFFF08A4B)
    val Gold = Color(0xFFDE6117)
    val GoldLo = Color(0xFF8F3A08)
    val GoldText = Color(0xFFE8935C)
    val textMain = Color(0xFFEFE5DA)
    val textDim = Color(0xFF8E8176)
    val danger = Color(0xFFD0705E)
}
