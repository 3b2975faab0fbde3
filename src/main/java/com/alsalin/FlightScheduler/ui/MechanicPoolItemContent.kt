/*
 * Renders one mechanic row by index, passing the stored callbacks and dark-mode flag unchanged to
 * MechanicItemCard, so each per-row call needs only the index.
 */
package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.alsalin.FlightScheduler.model.Mechanic

// 机械员列表中每个条目的内容：按索引渲染对应的卡片
class MechanicPoolItemContent(
    private val items: List<Mechanic>,
    private val onRemoveMechanic: (Mechanic) -> Unit,
    private val onUpdateMechanic: (Mechanic) -> Unit,
    private val onAutoMatch: (Mechanic) -> Unit,
    private val isDark: Boolean
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // An index outside items throws before any card is built.
        MechanicItemCard(
            mechanic = items[index],
            onRemove = onRemoveMechanic,
            onUpdate = onUpdateMechanic,
            onAutoMatch = onAutoMatch,
            isDark = isDark
        )
    }
}
