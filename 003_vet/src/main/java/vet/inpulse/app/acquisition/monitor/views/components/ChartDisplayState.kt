/*
 * Keeps an ordered list of chart entries with enabled flags in Compose state, built from the
 * initial priority order and enabled set. Each toggle or move replaces the whole list, then
 * reports the new type order and enabled set through onStateChanged.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import vet.inpulse.app.shared.utils.MonitorAcquisitionChartType

class ChartDisplayState(
    initialPriorities: List<MonitorAcquisitionChartType>,
    initialEnabledTypes: Set<MonitorAcquisitionChartType>,
    val onStateChanged: (List<MonitorAcquisitionChartType>, Set<MonitorAcquisitionChartType>) -> Unit
) {
    /**
     * Maps each initial type to its position, e.g. [A, B] gives {A=0, B=1}; a duplicated type
     * keeps its last index.
     */
    var types by mutableStateOf(
        initialPriorities.mapIndexed { index, type -> type to index }.toMap()
    )

    private var chartInfo by mutableStateOf(
        initialPriorities.map { ChartDisplayInfo(it, initialEnabledTypes.contains(it)) }
    )

    /**
     * Readers of this value see each new chartInfo list, because it is read inside derivedStateOf.
     */
    val sortedDisplayInfo: List<ChartDisplayInfo> by derivedStateOf {
        chartInfo
    }

    fun setChartEnabled(type: MonitorAcquisitionChartType, isEnabled: Boolean) {
        chartInfo = chartInfo.map {
            if (it.type == type) it.copy(isEnabled = isEnabled) else it
        }
        notifyChanges()
    }

    fun onMove(from: Int, to: Int) {
        val newList = chartInfo.toMutableList()
        // After removal the list is one shorter, so a size-3 list moved from 0 to 5 clamps the
        // target to 2 and appends the item at the end.
        val item = newList.removeAt(from)
        // Limitamos el índice de destino al tamaño de la lista
        val targetIndex = to.coerceAtMost(newList.size)
        newList.add(targetIndex, item)
        // Assigning a new list, rather than mutating the old one, is what lets Compose see the
        // change.
        chartInfo = newList.toList()
        notifyChanges()
    }

    private fun notifyChanges() {
        val newPriorities = chartInfo.map { it.type }
        val newEnabledTypes = chartInfo.filter { it.isEnabled }.map { it.type }.toSet()
        onStateChanged(newPriorities, newEnabledTypes)
    }
}
