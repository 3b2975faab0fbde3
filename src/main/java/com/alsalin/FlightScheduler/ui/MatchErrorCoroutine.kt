/*
 * Shows a short toast with the caught exception's message; if the message is null, the string
 * template shows "null".
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class MatchErrorCoroutine(
    private val context: Context,
    private val exception: Exception
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "❌ 匹配异常: ${exception.message}", Toast.LENGTH_SHORT).show()
    }
}
