/*
 * Applies the result of an MRO ID lookup for a mechanic: a single exact match is written straight
 * to the mechanic, while several exact matches or any fuzzy matches go into the UI state as
 * candidates, with the mechanic kept as pending, for the user to choose.
 */
package com.alsalin.FlightScheduler.ui

import android.content.Context
import android.widget.Toast
import com.alsalin.FlightScheduler.model.Mechanic
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.update

internal class ApplyMatchResultCoroutine(
    private val exactMatches: List<MroMatchCandidate>,
    private val mechanic: Mechanic,
    private val model: FlightMechanicViewModel,
    private val context: Context,
    private val allMatches: List<MroMatchCandidate>
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(scope: CoroutineScope) {
        // Exact matches take priority; allMatches is looked at only when exactMatches is empty.
        if (exactMatches.size == 1) {
            model.updateMechanic(mechanic.copy(mroId = exactMatches[0].code))
            Toast.makeText(context, "✅ 匹配成功: ${mechanic.name} -> ${exactMatches[0].code}", Toast.LENGTH_SHORT).show()
        } else if (exactMatches.size > 1) {
            // Several exact matches: hand them to the UI so the user can pick one
            model._uiState.update { state: FlightMechanicUiState ->
                state.copy(mroIdMatchCandidates = exactMatches, mechanicPendingMatch = mechanic)
            }
        } else if (allMatches.isNotEmpty()) {
            // This fuzzy fallback sets the same state fields as the several-exact case and also
            // shows a warning toast; if both lists are empty, nothing changes and no toast is
            // shown.
            model._uiState.update { state: FlightMechanicUiState ->
                state.copy(mroIdMatchCandidates = allMatches, mechanicPendingMatch = mechanic)
            }
            Toast.makeText(context, "⚠️ 模糊匹配，请手动选择", Toast.LENGTH_SHORT).show()
        }
    }
}
