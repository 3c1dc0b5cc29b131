/*
 * Builds a reload callback bound to the adapter the view model holds now.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.MyTelemedicineCentersListViewModel

private fun MyTelemedicineCentersListReloadAdapter(
    viewModel: MyTelemedicineCentersListViewModel,
): () -> Unit = viewModel.adapter::loadData
