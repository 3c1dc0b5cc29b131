/*
 * Forwards to keepAlwaysRecording on the view model; being suspend, it must run inside a
 * coroutine.
 */
package vet.inpulse.app.acquisition.nibp.screens

import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel

suspend fun keepRecordingAlways(viewModel: NibpAcquisitionViewModel) {
    viewModel.keepAlwaysRecording()
}
