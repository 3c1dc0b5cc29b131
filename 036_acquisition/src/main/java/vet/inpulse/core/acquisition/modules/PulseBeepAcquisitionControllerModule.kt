package vet.inpulse.core.acquisition.modules

import kotlinx.coroutines.flow.SharedFlow

interface PulseBeepAcquisitionControllerModule : AcquisitionControllerModule {
    /**
     * Stream of [BeepSource] events representing the beep source to be played to the user.
     */
    val beepStream: SharedFlow<BeepSource>
    /**
     * Mutable, so the chosen source can change while beepStream is being collected.
     */
    var selectedBeepSource: BeepSource
}
