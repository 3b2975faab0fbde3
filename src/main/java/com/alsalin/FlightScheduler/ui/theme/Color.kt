/*
 * Fixed colours shared across the UI; Theme.kt builds its colour schemes from the brand blues,
 * taskPreFlightColor and orangeWarning.
 */
package com.alsalin.FlightScheduler.ui.theme

import androidx.compose.ui.graphics.Color

// 应用主色：浅色模式的固定蓝色与深色模式的亮蓝
val BrandBlue = Color(0xFF0052CC)
val BrandBlueLight = Color(0xFF4C9AFF)

// 警告色（MRO 撤销等操作）
val orangeWarning = Color(0xFFFF9800)

// 任务类型颜色
val taskNormalColor = Color(0xFF4C9AFF)
val taskPostFlightColor = Color(0xFF8E83D0)
val taskPreFlightColor = Color(0xFF36B37E)
val taskPickUpColor = Color(0xFF00BCD4)
val taskSendOffColor = Color(0xFFFF9800)
