/*
 * Starts a test application that shows the NIBP acquisition screen against a virtual monitor. Its
 * setup step opens a new acquisition for a random NIBP record of a dog, starts that record's
 * handler with a virtual device if a handler exists, and sets the record's view model to a fixed
 * 100-second interval. The content then draws the screen for the same record inside a full-size
 * scaffold.
 */
package test.ui.acquisition.nibp

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import kotlin.time.Duration.Companion.seconds
import kotlin.uuid.Uuid
import org.koin.core.parameter.parametersOf
import test.T
import test.ui.utils.testApplication
import vet.inpulse.app.acquisition.nibp.screens.NibpAcquisitionScreen
import vet.inpulse.app.acquisition.nibp.viewModels.NibpAcquisitionViewModel
import vet.inpulse.app.shared.acquisition.data.NibpMode
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.virtual.VirtualDevices

fun main() {
    // One random id serves both the created record and the reference, so the handler lookup, view
    // model and screen all point at that record.
    val recordId = Uuid.random()

    val recordRef = RecordRef(RecordType.NIBP_RECORD, recordId)

    testApplication(
        extraInitOp = {
            val service by inject<AcquisitionService>()

            service.startNewAcquisition(T.nibpRecord(id = recordId), KnownSpecies.DOG)

            val device = VirtualDevices.inmonitorV2()
            service.getAcquisitionHandler(recordRef)?.startAcquisition(
                device = device
            )

            val vm: NibpAcquisitionViewModel = get {
                parametersOf(recordRef)
            }

            vm.changeNibpMode(NibpMode.FixedInterval(100.seconds))
        },
        content = {
            ScreenScaffold(Modifier.fillMaxSize()) {
                NibpAcquisitionScreen(recordRef).Content()
            }
        }
    )
}
