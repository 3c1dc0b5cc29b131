/*
 * Screen model that sends report-request actions to a controller, which Koin resolves with the
 * record id as a parameter. Each action is launched as a coroutine in the screen's scope, and no
 * call waits for it.
 */
package vet.inpulse.app.registration.viewModels.records.ecg

import cafe.adriel.voyager.core.model.ScreenModel
import cafe.adriel.voyager.core.model.screenModelScope

import kotlin.uuid.Uuid

import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf

class EcgRequestReportViewModel(recordId: Uuid) : KoinComponent, ScreenModel {
  /**
   * The delegate is lazy, but the initializer of requestReportState reads it, so the controller is
   * resolved while the model is built.
   */
  private val requestController: TelemedicineReportRequestController by inject {
    parametersOf(recordId)
  }

  val requestReportState: StateFlow<RequestReportState> = requestController.requestReportState

  init {
    // Centers load once per model instance, so UI actions may start before this load finishes.
    screenModelScope.launch { requestController.loadTelemedicineCenters() }
  }

  fun selectTelemedicineCenter(telemedicineCenterId: Uuid) {
    screenModelScope.launch { requestController.selectTelemedicineCenter(telemedicineCenterId) }
  }

  fun confirmCheckout() {
    screenModelScope.launch { requestController.sendExam() }
  }

  fun tryAgain() {
    screenModelScope.launch { requestController.tryAgain() }
  }
}
