/*
 * Mirrors the state of a RecordAcquisitionHandler into state flows that an acquisition screen can
 * read, and passes species changes and blink requests back to it. On construction it starts
 * collectors in the given scope that copy connection state, species and channel statistics.
 * Another collector follows the handler's acquisition controller and, for each controller, wires
 * battery info and blinking colour from that controller's modules. Chart settings come from
 * injected AppPreferences, and canRecord is the handler's own flow rather than a copy.
 */
package vet.inpulse.app.acquisition.shared.viewModels.device

import androidx.compose.ui.graphics.Color
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.acquisition.getAppAcquisitionLogModule
import vet.inpulse.app.acquisition.shared.utils.getControllerModule
import vet.inpulse.app.shared.acquisition.data.AcquisitionDebugData
import vet.inpulse.app.shared.acquisition.data.AcquisitionError
import vet.inpulse.app.shared.acquisition.data.DefaultErrorProducer
import vet.inpulse.app.shared.acquisition.data.ErrorProducer
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.acquisition.viewModels.AcquisitionViewModel
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.settings.data.ChartSettingsData
import vet.inpulse.app.shared.utils.SizeAndDensity
import vet.inpulse.core.acquisition.modules.BatteryAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.DeviceBlinkerControllerModule
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.PatientBreed
import vet.inpulse.miroza.core.io.engine.ChannelStatistics
import vet.inpulse.shared.log.LoggerInterface

class DeviceAcquisitionViewModel(
    override val scope: CoroutineScope,
    override val acquisitionHandler: RecordAcquisitionHandler
) : AcquisitionViewModel, KoinComponent,
    ErrorProducer<AcquisitionError> by DefaultErrorProducer() {

    /**
     * Resolved lazily by Koin, but chartConfig reads it during construction, so AppPreferences
     * must be registered before this view model is built.
     */
    private val preferenceVM: AppPreferences by inject()
    private val logger: LoggerInterface = getAppAcquisitionLogModule().getLogger(DeviceAcquisitionViewModel::class)

    override val species: MutableStateFlow<KnownSpecies> = MutableStateFlow(
        KnownSpecies.UNKNOWN
    )

    override val breed: MutableStateFlow<PatientBreed?> = MutableStateFlow(null)
    override val connectionState: MutableStateFlow<DeviceConnectionState> =
        MutableStateFlow(DeviceConnectionState.Disconnected)

    override val battery: MutableStateFlow<BatteryInfoModel?> =
        MutableStateFlow(null)

    override val deviceBlinkingColor: MutableStateFlow<Color?> = MutableStateFlow(null)
    override val chartConfig: StateFlow<ChartSettingsData> = preferenceVM.chartConfig
    override val connectionStatistics: MutableStateFlow<ChannelStatistics?> = MutableStateFlow(null)
    /**
     * Same flow object as the handler's, so a write through this property also changes the
     * handler's value.
     */
    override val canRecord: MutableStateFlow<Boolean> = acquisitionHandler.canRecord
    override val debugData: MutableStateFlow<AcquisitionDebugData> = MutableStateFlow(
        AcquisitionDebugData.empty
    )
    override val krafiksWaveformViewInfo: MutableStateFlow<SizeAndDensity?> = MutableStateFlow(null)

    init {
        // Each collect runs in its own child launch so that one collector suspending does not keep
        // the others from starting; all of them end when the scope is cancelled.
        scope.launch {
            launch {
                acquisitionHandler.connectionState.collect { state ->
                    connectionState.update { state }
                }
            }
            launch {
                acquisitionHandler.species.collect { currentSpecies ->
                    species.update { currentSpecies }
                }
            }
            launch {
                acquisitionHandler.connectionStatistics.collect { stats ->
                    connectionStatistics.update { stats }
                }
            }
            // collectLatest cancels the previous block when a new controller arrives, and
            // coroutineScope keeps that block open while the battery and blinker collectors
            // launched in it run, so the previous controller's collectors stop exactly when the
            // controller changes.
            launch {
                // Rewire battery and blinker whenever the controller changes
                acquisitionHandler.acquisitionController.collectLatest { controller ->
                    coroutineScope {
                        // A null controller gives an empty module list, so both configure calls
                        // receive null and clear their values.
                        val modules = controller?.modules.orEmpty()
                        // Only the first module of each type is used; any further modules of the
                        // same type are ignored.
                        configureBattery(
                            this,
                            modules.filterIsInstance<BatteryAcquisitionControllerModule>().firstOrNull()
                        )
                        configureBlinker(
                            this,
                            modules.filterIsInstance<DeviceBlinkerControllerModule>().firstOrNull()
                        )
                    }
                }
            }
        }
    }

    override fun blinkDevice() {
        // When the lookup returns null, the safe call below makes this a no-op.
        val controllerModule = getControllerModule<DeviceBlinkerControllerModule>()

        controllerModule?.blinkDevice()
    }

    override fun changeSpecies(species: KnownSpecies) {
        acquisitionHandler.changeSpecies(species)
    }

    /**
     * With no module the battery value is reset to null; with a module the previous value stays
     * until the module's flow first emits. The collector lives as long as the passed scope.
     */
    internal fun configureBattery(
        coroutineScope: CoroutineScope,
        module: BatteryAcquisitionControllerModule?
    ) {
        if (module == null) {
            battery.update { null }
        } else {
            coroutineScope.launch {
                module.batteryInfo.collect { info ->
                    battery.update { info }
                }
            }
        }
    }

    internal fun configureBlinker(
        coroutineScope: CoroutineScope,
        module: DeviceBlinkerControllerModule?
    ) {
        // Cleared before the null check, unlike battery, so a colour from the previous controller
        // is never kept, even when the new one has a blinker.
        deviceBlinkingColor.update { null }
        if (module == null) {
            return
        }
        coroutineScope.launch {
            module.blinkingColor.collect { color ->
                deviceBlinkingColor.update { color }
            }
        }
    }

    /**
     * Each call replaces the stored size and density with the latest report.
     */
    override fun updateKrafiksWaveformViewInfo(viewInfo: SizeAndDensity) {
        krafiksWaveformViewInfo.update { viewInfo }
    }
}
