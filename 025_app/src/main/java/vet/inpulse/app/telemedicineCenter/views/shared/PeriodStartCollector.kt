/*
 * Collects nullable period-start timestamps from a flow and moves the shared Compose tab state
 * forward.
 */
package vet.inpulse.app.telemedicineCenter.views.shared

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

/** Как только выбрано начало периода, переключает вкладку на конец. */
internal class PeriodStartCollector(
    private val selectedTab: MutableState<PeriodTab>
) : FlowCollector<Long?> {
    override suspend fun emit(value: Long?) {
        // Null values, or any tab other than START, leave the selection as it is.
        if (value != null && selectedTab.value == PeriodTab.START) {
            selectedTab.value = PeriodTab.END
        }
    }
}
