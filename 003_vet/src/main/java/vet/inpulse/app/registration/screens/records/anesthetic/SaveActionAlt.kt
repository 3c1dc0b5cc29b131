/*
 * Works like saveAction: it returns the view model's save as a bound no-argument callback.
 */
package vet.inpulse.app.registration.screens.records.anesthetic

import vet.inpulse.app.registration.viewModels.records.anesthetic.AnestheticRecordProfileViewModel

internal fun saveActionAlt(viewModel: AnestheticRecordProfileViewModel): () -> Unit = viewModel::save
