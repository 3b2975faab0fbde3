/*
 * Only shows a short toast saying that no matching record was found in the system.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.CoroutineScope

internal class NoRecordFoundCoroutine(
    private val context: Context
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        Toast.makeText(context, "⚠️ 未在系统中找到相关记录", Toast.LENGTH_SHORT).show()
    }
}
