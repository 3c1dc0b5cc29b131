/*
 * Launches the monitor acquisition configuration screen for manual UI testing with a dog patient.
 * One random id links the record passed to startNewAcquisition with the RecordRef given to the
 * screen. The screen is the starting screen of a Voyager Navigator inside a full-size
 * ScreenScaffold.
 */
package test.ui.acquisition.monitor

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.navigator.Navigator
import kotlin.uuid.Uuid
import test.T
import test.ui.utils.testApplication
import vet.inpulse.app.acquisition.monitor.screens.MonitorAcquisitionConfigurationScreen
import vet.inpulse.app.shared.acquisition.data.RecordRef
import vet.inpulse.app.shared.acquisition.services.AcquisitionService
import vet.inpulse.app.shared.utils.ScreenScaffold
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.RecordType

public fun main() {
  val recordId: Uuid
  recordId = Uuid.random()
  val recordRef: RecordRef
  recordRef = RecordRef(RecordType.ANESTHETIC_RECORD, recordId)
  testApplication(
    extraInitOp = {
      get<AcquisitionService>()
        .startNewAcquisition(T.ecgRecord(id = recordId), species = KnownSpecies.DOG)
    },
    content = {
      ScreenScaffold(
        modifier = Modifier.fillMaxSize(),
        content = {
          Navigator(
            screen = MonitorAcquisitionConfigurationScreen(
              recordRef,
              KnownSpecies.DOG
            )
          )
        }
      )
    }
  )
}
