/*
 * Shows a short toast saying the token has expired and the user must log in again; it changes no
 * UI state.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class TokenExpiredCoroutine(
    private val model: FlightMechanicViewModel,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "Token已失效，请重新登录", Toast.LENGTH_SHORT).show()
    }
}
