/*
 * Collects viewModel.onRequestReport with a RequestReportCollector bound to the navigator and
 * screen; being suspend, it must run in a coroutine and returns only when that collection ends.
 */
package vet.inpulse.app.registration.screens.records.ecg

import cafe.adriel.voyager.navigator.Navigator

import vet.inpulse.app.registration.viewModels.records.ecg.EcgRecordProfileViewModel

suspend fun collectRequestReports(
    viewModel: EcgRecordProfileViewModel,
    navigator: Navigator,
    screen: EcgRecordProfileScreen,
) {
    viewModel.onRequestReport.collect(
        RequestReportCollector(
            navigator = navigator,
            screen = screen,
        )
    )
}
