/*
 * Defines the UI-facing state for one acquisition as flows plus a few commands, and reports
 * AcquisitionError values through ErrorProducer. It holds a RecordAcquisitionHandler and a
 * CoroutineScope. Its recordId default getter reads the handler's record id on each access rather
 * than storing a copy. Apart from breed, every flow is exposed read-only, so views change state
 * only through changeSpecies, blinkDevice and updateKrafiksWaveformViewInfo.
 */
package vet.inpulse.app.shared.acquisition.viewModels

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlin.uuid.Uuid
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

/**
 * Wrapper viewModel for View that interacts with [RecordAcquisitionHandler]
 */
interface AcquisitionViewModel : ErrorProducer<AcquisitionError> {
    val scope: CoroutineScope

    val acquisitionHandler: RecordAcquisitionHandler

    val recordId: Uuid
        get() = acquisitionHandler.record.id
    val species: StateFlow<KnownSpecies>
    /**
     * The only writable flow in this interface, so views can set the breed directly; null is
     * allowed.
     */
    val breed: MutableStateFlow<PatientBreed?>
    fun changeSpecies(species: KnownSpecies)

    val battery: StateFlow<BatteryInfoModel?>
    val deviceBlinkingColor: StateFlow<Color>
    fun blinkDevice()

    val connectionState: StateFlow<DeviceConnectionState>
    val chartConfig: StateFlow<ChartSettingsData>
    val connectionStatistics: StateFlow<ChannelStatistics>
    /**
     * The handler exposes canRecord and connectionStatistics as MutableStateFlow, but here they
     * are typed as StateFlow, so views cannot write them through this interface.
     */
    val canRecord: StateFlow<Boolean>
    val debugData: StateFlow<AcquisitionDebugData>

    /**
     * Nullable, so consumers must handle the case with no view info, although
     * updateKrafiksWaveformViewInfo only accepts a non-null value.
     */
    val krafiksWaveformViewInfo: StateFlow<SizeAndDensity?>
    fun updateKrafiksWaveformViewInfo(viewInfo: SizeAndDensity)
}
