package com.zallevo.expensecounter.ui

import androidx.compose.ui.graphics.Color
import com.zallevo.expensecounter.Pal

// Navigation bar colours: the selected tab, the others, and the selected tab's indicator.
val TeFuchsia = Color(0xFFE0559E)
val TeTextDim = Pal.textDim
val TeSurfaceHigh = Pal.Surface2
