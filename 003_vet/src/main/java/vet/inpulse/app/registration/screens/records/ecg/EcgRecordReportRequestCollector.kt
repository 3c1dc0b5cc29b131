/*
 * Pushes the report request screen for the current record's id each time a value is collected; the
 * Boolean value itself is ignored.
 */
package vet.inpulse.app.registration.screens.records.ecg

import cafe.adriel.voyager.navigator.Navigator
import kotlinx.coroutines.flow.FlowCollector

internal class EcgRecordReportRequestCollector(
    private val navigator: Navigator,
    private val screen: EcgRecordProfileScreen
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        navigator.push(EcgRequestReportScreen(recordId = screen.recordId))
    }
}
