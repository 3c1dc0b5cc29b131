/*
 * Reloads the finished reports list by calling the view model's refreshList with false.
 */
package vet.inpulse.app.telemedicineCenter.screens.finished_remote_reports

import vet.inpulse.app.telemedicineCenter.viewModels.finished_remote_report.TelemedicineFinishedRemoteReportsListViewModel

fun refreshFinishedReports(viewModel: TelemedicineFinishedRemoteReportsListViewModel) = viewModel.refreshList(false)
