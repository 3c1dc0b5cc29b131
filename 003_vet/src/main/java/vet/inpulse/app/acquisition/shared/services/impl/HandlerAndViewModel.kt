/*
 * Bundles an acquisition handler and a view model into one data-class value, giving equality, copy
 * and destructuring.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel

internal data class HandlerAndViewModel(
    val acquisitionHandler: RecordAcquisitionHandler,
    val viewModel: AcquisitionViewModel
)
