package com.prinefen.ezledger.ui.theme

import androidx.compose.ui.graphics.Color

// The brown and cream palette; white text reads on brown, dark brown on cream.
val brown = Color(0xFF8A5A34)
val darkBrown = Color(0xFF3D2516)
val cream = Color(0xFFF8F1E8)
val offWhite = Color(0xFFFFFBF6)
val ink2 = Color(0xFF6B5E54)
val moss = Color(0xFF4F7A3A)
val warn = Color(0xFFB4441C)
