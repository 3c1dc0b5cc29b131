/*
 * Keeps the view model's PPG box state in step with four streams: probe status, SpO2, perfusion
 * index and pulse frequency. Each time the lambda runs, it rebuilds the whole PpgBoxState from one
 * value of each stream. The call suspends while collection lasts, and however that ends, the state
 * is reset to empty.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

import androidx.compose.ui.graphics.Color
import kotlin.math.roundToInt
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.update
import vet.inpulse.app.acquisition.monitor.data.PpgBoxState
import vet.inpulse.app.acquisition.monitor.data.ValueStatus
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.core.acquisition.modules.HrvAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.PpgAcquisitionControllerModule

suspend fun MonitorAcquisitionDeviceViewModel.configurePpg(
    ppgModule: PpgAcquisitionControllerModule,
    hrvModule: HrvAcquisitionControllerModule,
) {
    // Listen status changes
    try {
        // Pulse frequency is rounded before use, so 72.6 shows as 73.
        combineAndCollect(
            ppgModule.ppgStatusStream,
            ppgModule.spo2Stream,
            ppgModule.perfusionIndexStream,
            hrvModule.ppgPulseFrequencyStream.map { it.roundToInt() },
        ) { status, spO2, perfusionIndex, pulseFrequency ->
            ppgBoxState.update {
                // These colours are read once and reused for the status, probe label and pulse
                // rate fields.
                val colorBg = status.getProbeColor()
                val colorTxt = status.getProbeTextColor()
                // Readings show as text only when the probe is connected and the signal is high
                // fidelity, otherwise as "--". spO2Status is graded either way: 93 and up is
                // Green, 92 is Orange and lower is Red.
                PpgBoxState(
                    textSpO2 = if (status.isProbeConnected() && status.isHighFidelitySignal()) "$spO2%" else "--",
                    spO2Status = if (spO2 >= 93) ValueStatus.Green else if (spO2 >= 92) ValueStatus.Orange else ValueStatus.Red,
                    textPerfusionIndex = if (status.isProbeConnected() && status.isHighFidelitySignal()) perfusionIndex.toString() else "--",
                    statusBgColor = Color(colorBg),
                    statusTxtColor = Color(colorTxt),
                    statusIcon = status.getProbeIcon(),
                    statusString = status.getFinalStatus(),
                    statusImage = status.getProbeImage(),
                    labelProbeConnectedColor = Color(colorBg),
                    textProbeConnectedColor = Color(colorTxt),
                    textPRColor = Color(colorBg),
                    textProbeConnected = if (status.isProbeConnected() && status.isHighFidelitySignal()) "$pulseFrequency" else "--",
                    textPPGConnected = if (status.isHighFidelitySignal()) "PPG Conectado" else "PPG Desconectado",
                    labelPR = if (status.isProbeConnected() && status.isHighFidelitySignal()) "bpm" else ""
                )
            }
        }
    } finally {
        ppgBoxState.update { PpgBoxState.empty() }
    }
}
