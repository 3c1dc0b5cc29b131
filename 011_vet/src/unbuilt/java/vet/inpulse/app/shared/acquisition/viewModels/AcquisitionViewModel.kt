/*
 * Declares the state and actions an acquisition screen binds to, built around a
 * RecordAcquisitionHandler and reporting AcquisitionError values through ErrorProducer. Species,
 * simulation, connection state, statistics and canRecord share names with the handler's flows,
 * while battery, blink colour, chart settings, debug data and waveform view size belong to the
 * screen.
 */
package vet.inpulse.app.shared.acquisition.viewModels

import androidx.compose.ui.graphics.Color
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.data.AcquisitionError
import vet.inpulse.app.shared.acquisition.data.ErrorProducer
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.miroza.core.io.engine.ChannelStatistics

interface AcquisitionViewModel : ErrorProducer<AcquisitionError> {
    val scope: CoroutineScope
    val acquisitionHandler: RecordAcquisitionHandler
    /**
     * The default getter reads the handler on each access, so it tracks whatever record the
     * handler currently holds.
     */
    val recordId: Uuid get() = acquisitionHandler.record.id

    val species: StateFlow<KnownSpecies?>
    /**
     * The screen can write breed directly, whereas species is read-only here and is changed
     * through changeSpecies.
     */
    val breed: MutableStateFlow<PatientBreed?>
    val isSimulation: StateFlow<Boolean>

    fun changeSpecies(species: KnownSpecies)


    val battery: StateFlow<BatteryInfoModel?>

    val deviceBlinkingColor: StateFlow<Color?>

    fun blinkDevice()

    val connectionState: StateFlow<DeviceConnectionState>
    val chartConfig: StateFlow<ChartSettingsData>
    val connectionStatistics: StateFlow<ChannelStatistics?>

    val canRecord: StateFlow<Boolean>
    val debugData: StateFlow<AcquisitionDebugData?>

    val krafiksWaveformViewInfo: StateFlow<SizeAndDensity?>

    fun updateKrafiksWaveformViewInfo(viewInfo: SizeAndDensity)
}
