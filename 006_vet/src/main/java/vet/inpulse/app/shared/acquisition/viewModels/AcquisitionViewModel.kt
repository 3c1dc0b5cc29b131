/*
 * Defines the state and commands an acquisition screen relies on, exposing read-only StateFlows
 * for patient, device, chart and recording data, along with a few actions. It also reports errors
 * through ErrorProducer with AcquisitionError. The only logic it supplies is recordId, which it
 * reads from acquisitionHandler. Everything else, including the scope used for coroutine work,
 * comes from the implementation.
 */
package vet.inpulse.app.shared.acquisition.viewModels

import androidx.compose.ui.graphics.Color
import kotlin.uuid.ExperimentalUuidApi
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

@OptIn(ExperimentalUuidApi::class)
interface AcquisitionViewModel: ErrorProducer<AcquisitionError> {

    val scope: CoroutineScope
    val acquisitionHandler : RecordAcquisitionHandler
    /**
     * This getter reads acquisitionHandler.record.id on every access, so it always reflects the
     * handler's current record and implementations do not store it separately.
     */
    val recordId: Uuid get() =  acquisitionHandler.record.id
    val species: StateFlow<KnownSpecies?>
    /**
     * Unlike species, which is read-only here and is changed through changeSpecies, breed is a
     * MutableStateFlow, so callers can set it directly.
     */
    val breed : MutableStateFlow<PatientBreed?>
    val isSimulation: StateFlow<Boolean>

    fun changeSpecies(species: KnownSpecies)

    /**
     * Battery information
     */
    val battery: StateFlow<BatteryInfoModel?>

    val deviceBlinkingColor: StateFlow<Color>

    fun blinkDevice()

    val connectionState: StateFlow<DeviceConnectionState>


    /**
     * Chart configuration
     */
    val chartConfig: StateFlow<ChartSettingsData>

    val keepBarsAlwaysVisible: StateFlow<Boolean>

    val connectionStatistics: StateFlow<ChannelStatistics>

    val canRecord: StateFlow<Boolean>

    val debugData: StateFlow<AcquisitionDebugData?>

    val krafiksWaveformViewInfo: StateFlow<SizeAndDensity?>
    /**
     * Supplies the value observed through krafiksWaveformViewInfo, which is nullable, so readers
     * of that flow must handle null.
     */
    fun updateKrafiksWaveformViewInfo(viewInfo: SizeAndDensity)
}
