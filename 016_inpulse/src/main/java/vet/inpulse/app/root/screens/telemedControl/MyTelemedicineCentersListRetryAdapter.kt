/*
 * Builds a retry callback that reruns the adapter's load, same as the reload one.
 */
package vet.inpulse.app.root.screens.telemedControl

import vet.inpulse.app.root.viewModels.telemedControl.MyTelemedicineCentersListViewModel

private fun MyTelemedicineCentersListRetryAdapter(
    viewModel: MyTelemedicineCentersListViewModel,
): () -> Unit = viewModel.adapter::loadData
