/*
 * Launches a standalone ECG acquisition screen for manual UI testing. One random record id is used
 * for both the ECG record given to the acquisition service and the RecordRef that finds its
 * handler and drives the screen. This shared id keeps the two linked. If a handler is found, it
 * starts acquiring from a virtual InCardio device.
 */
package test.ui.acquisition

import androidx.compose.ui.Modifier
import kotlin.uuid.Uuid
import test.T
import test.ui.utils.testApplication
import vet.inpulse.app.acquisition.ecg.screens.EcgAcquisitionScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.types.InCardio
import vet.inpulse.miroza.core.device.virtual.VirtualDevices

public fun main() {
  val recordId: Uuid
  recordId = Uuid.random()
  val recordRef: RecordRef
  recordRef = RecordRef(RecordType.ECG_RECORD, recordId)
  testApplication(
    extraInitOp = {
      val acquisitionService: AcquisitionService by inject()
      acquisitionService.startNewAcquisition(T.ecgRecord(id = recordId), species = KnownSpecies.DOG)
      val device: InCardio = VirtualDevices.incardio()
      val acquisitionHandler: RecordAcquisitionHandler? = acquisitionService.getAcquisitionHandler(recordRef)
      if (acquisitionHandler != null) {
        // If the service returns no handler for recordRef, this step is skipped and no device
        // acquisition starts.
        acquisitionHandler.startAcquisition(device)
      }
    },
    content = {
      ScreenScaffold(Modifier) {
        EcgAcquisitionScreen(recordRef)
          .Content()
      }
    }
  )
}
