package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class TokenExpiredCoroutine(
    private val model: FlightMechanicViewModel,
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(p1: CoroutineScope) {
        // isAutoMatching is cleared first so the flag does not stay set after the token failure.
        model._uiState.update { state: FlightMechanicUiState -> state.copy(isAutoMatching = false) }
        // A duration of 0 is Toast.LENGTH_SHORT.
        Toast.makeText(context, "Token已失效，请重新登录", 0).show()
    }
}
