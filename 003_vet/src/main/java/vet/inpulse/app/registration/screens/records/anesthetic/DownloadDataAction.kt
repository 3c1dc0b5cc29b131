/*
 * Adapts the view model's downloadData into a no-argument callback through a bound method
 * reference.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel

internal fun downloadDataAction(viewModel: AnestheticRecordProfileViewModel): () -> Unit = viewModel::downloadData
