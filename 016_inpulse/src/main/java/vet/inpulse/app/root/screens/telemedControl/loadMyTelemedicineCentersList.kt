/*
 * Starts a load of the centers list through the view model's adapter.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.MyTelemedicineCentersListViewModel

private fun loadMyTelemedicineCentersList(
    viewModel: MyTelemedicineCentersListViewModel,
): Unit = viewModel.adapter.loadData()
