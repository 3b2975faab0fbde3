package com.alsalin.FlightScheduler.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.alsalin.FlightScheduler.model.AircraftTask

internal class CurrentTasksItemContent(
    private val items: List<Any?>,
    private val onTaskClick: Function1<AircraftTask, Unit>,
    private val onDeleteTask: Function1<AircraftTask, Unit>,
    private val onIgnoreTask: Function1<AircraftTask, Unit>,
    private val mechanics: List<Any?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        // Mark whether the item scope and the index changed since the last composition.
        var dirty = changed
        // Bits 6 hold the scope state: 4 means it changed, 2 means it did not. The composer is
        // only asked when the caller left both bits clear.
        if (changed and 6 == 0) dirty =
            dirty or (if (composer.changed(scope)) 4 else 2)
        // Bits 48 hold the same state for index: 32 means it changed, 16 means it did not.
        if (changed and 48 == 0) dirty =
            dirty or (if (composer.changed(index)) 32 else 16)
        // 146 is 2 | 16 | 128, so scope and index are both unchanged and bit 0 is clear. In that
        // case, while skipping, the body is not run again.
        if (dirty and 147 != 146 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)",
                )
            }

            // Throws ClassCastException if an item is not an AircraftTask.
            val task = items[index] as AircraftTask
            // Must be paired with endReplaceGroup below on every path through the body.
            composer.startReplaceGroup(-86118074)
            sourceInformation(
                composer,
                "CN(task)*145@7009L21,147@7120L22,148@7184L22,143@6913L370:CurrentTasksSection.kt#1qa6ht",
            )

            // Each callback is remembered and rebuilt only when its handler or the task changes.
            sourceInformationMarkerStart(composer, -556964608, "CC(remember):CurrentTasksSection.kt#9igjgp")
            val clickChanged = composer.changed(onTaskClick) or composer.changedInstance(task)
            var onClick: Any? = composer.rememberedValue()
            // Composer.Empty means nothing has been remembered yet, which is the case on first
            // composition.
            if (clickChanged || onClick === Composer.Empty) {
                onClick = { onTaskClick(task) }
                composer.updateRememberedValue(onClick)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -556961055, "CC(remember):CurrentTasksSection.kt#9igjgp")
            val deleteChanged = composer.changed(onDeleteTask) or composer.changedInstance(task)
            var onDelete: Any? = composer.rememberedValue()
            if (deleteChanged || onDelete === Composer.Empty) {
                onDelete = { onDeleteTask(task) }
                composer.updateRememberedValue(onDelete)
            }
            sourceInformationMarkerEnd(composer)

            sourceInformationMarkerStart(composer, -556959007, "CC(remember):CurrentTasksSection.kt#9igjgp")
            val ignoreChanged = composer.changed(onIgnoreTask) or composer.changedInstance(task)
            var onIgnore: Any? = composer.rememberedValue()
            if (ignoreChanged || onIgnore === Composer.Empty) {
                onIgnore = { onIgnoreTask(task) }
                composer.updateRememberedValue(onIgnore)
            }
            sourceInformationMarkerEnd(composer)

            @Suppress("UNCHECKED_CAST")
            ModernTaskCard(
                task = task,
                onClick = onClick as () -> Unit,
                modifier = null,
                showCountdown = false,
                showMechanicButton = false,
                showCompleteButton = true,
                onCompleteTask = onDelete as () -> Unit,
                onDeleteTask = onIgnore as () -> Unit,
                onReportCardClick = null,
                availableMechanics = mechanics,
                `$composer` = composer,
                `$changed` = AircraftTask.`$stable` or 196608,
                `$default` = 284,
            )
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // Keeps the previously composed card for this item.
            composer.skipToGroupEnd()
        }
    }
}
