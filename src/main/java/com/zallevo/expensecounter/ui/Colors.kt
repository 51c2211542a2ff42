package com.zallevo.expensecounter.ui

import androidx.compose.ui.graphics.Color

// The selected tab in the navigation bar.
val Fuchsia = Color(0xFFE0559E)
