/*
 * Builds a light and a dark Material 3 scheme from Color.kt's constants and hands one to
 * MaterialTheme according to darkTheme, which defaults to the system setting.
 */
package com.alsalin.FlightScheduler.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable

private val LightColorScheme = lightColorScheme(
    primary = BrandBlue,
    secondary = taskPreFlightColor,
    tertiary = orangeWarning
)

private val DarkColorScheme = darkColorScheme(
    primary = BrandBlueLight,
    secondary = taskPreFlightColor,
    tertiary = orangeWarning
)

/**
 * 应用主题：按系统深色模式切换配色。
 */
@Composable
fun Test1Theme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Only primary differs between the two schemes; roles not set above keep the Material
    // defaults.
    MaterialTheme(
        colorScheme = if (darkTheme) DarkColorScheme else LightColorScheme,
        content = content
    )
}
