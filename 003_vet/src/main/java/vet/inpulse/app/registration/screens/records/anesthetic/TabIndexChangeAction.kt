/*
 * Adapts the view model's changeTabIndex into an Int callback through a bound method reference.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel

internal fun tabIndexChangeAction(viewModel: AnestheticRecordProfileViewModel): (Int) -> Unit = viewModel::changeTabIndex
