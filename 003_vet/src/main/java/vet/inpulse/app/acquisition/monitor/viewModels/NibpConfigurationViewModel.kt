/*
 * Lets an NIBP configuration screen read and change the NIBP mode by delegating to the
 * MonitorAcquisitionViewModel that Koin resolves for the given record. This model holds no mode
 * state of its own.
 */
package vet.inpulse.app.acquisition.monitor.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import kotlinx.coroutines.flow.StateFlow
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.acquisition.data.RecordRef

class NibpConfigurationViewModel(record: RecordRef) : ScreenModel, KoinComponent {
    /**
     * Koin receives the record as an injection parameter. Which instance comes back depends on how
     * the acquisition view model is declared in Koin.
     */
    private val acquisitionViewModel by inject<MonitorAcquisitionViewModel> {
        parametersOf(
            record
        )
    }

    /**
     * This initializer reads the lazy delegate while the object is being built, so injection runs
     * immediately and Koin must already be able to supply the acquisition view model.
     */
    val nibpMode: StateFlow<NibpMode> = acquisitionViewModel.nibpMode

    fun changeNibpMode(mode: NibpMode) {
        acquisitionViewModel.changeNibpMode(mode)
    }
}
