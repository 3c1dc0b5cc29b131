/*
 * Exposes device acquisition state to the UI, mostly as StateFlows passed straight through from
 * the RecordAcquisitionHandler and the Koin-injected AppPreferences. At construction it launches a
 * collector in the given scope that follows the handler's current acquisition controller. For each
 * controller it wires that controller's battery and blinker modules into local MutableStateFlows,
 * and blink colors are converted to Compose colors. When that collector ends, battery and blink
 * color are cleared. Errors are produced through the delegated DefaultErrorProducer.
 */
package vet.inpulse.app.acquisition.shared.viewModels.device

import vet.inpulse.app.acquisition.shared.utils.toComposeColor
import kotlin.time.Duration
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.map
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
import vet.inpulse.app.acquisition.appAcquisitionLogModule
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
    override val acquisitionHandler: RecordAcquisitionHandler,
) : AcquisitionViewModel,
    KoinComponent,
    ErrorProducer<AcquisitionError> by DefaultErrorProducer() {

    /**
     * Resolved lazily by Koin on first access, which happens during construction at chartConfig,
     * so AppPreferences must already be registered when this class is created.
     */
    private val preferenceVM: AppPreferences by inject()
    private val logger: LoggerInterface = appAcquisitionLogModule.getLogger(this::class)

    override val species: StateFlow<KnownSpecies?> = acquisitionHandler.species
    /**
     * Starts null; nothing in this class writes it.
     */
    override val breed: MutableStateFlow<PatientBreed?> = MutableStateFlow(null)
    override val connectionState: StateFlow<DeviceConnectionState> = acquisitionHandler.connectionState
    override val battery: MutableStateFlow<BatteryInfoModel?> = MutableStateFlow(null)
    /**
     * Null means no blink color is available, either because no blinker module exists or because
     * the module reported none. Only configureBlinker and reset write it.
     */
    private val blinkingColor: MutableStateFlow<Color?> = MutableStateFlow(null)

    // While the device is not blinking, the color is transparent.
    override val deviceBlinkingColor: StateFlow<Color> = blinkingColor
        .map { it ?: Color.Transparent }
        .stateIn(scope, SharingStarted.Eagerly, Color.Transparent)
    override val chartConfig: StateFlow<ChartSettingsData> = preferenceVM.chartConfig
    override val keepBarsAlwaysVisible: StateFlow<Boolean> = preferenceVM.keepAcquisitionBarsVisible
    // Statistics start at zero until the connection reports its first values.
    override val connectionStatistics: StateFlow<ChannelStatistics> = acquisitionHandler.connectionStatistics
        .filterNotNull()
        .stateIn(scope, SharingStarted.Eagerly, ChannelStatistics(0, 0, 0, 0, 0, Duration.ZERO))
    override val canRecord = acquisitionHandler.canRecord
    override val debugData = MutableStateFlow(AcquisitionDebugData.empty)
    override val krafiksWaveformViewInfo: MutableStateFlow<SizeAndDensity?> = MutableStateFlow(null)
    override val isSimulation: StateFlow<Boolean> = acquisitionHandler.isSimulation

    init {
        scope.launch {
            // Clears the device-bound state once the controller collection ends.
            fun reset() {
                battery.update { null }
                blinkingColor.update { null }
            }

            try {
                // Each controller emission re-reads its modules; a null controller counts as
                // having no modules, which clears battery and blink color. collectLatest cancels
                // the previous controller's collectors.
                acquisitionHandler.acquisitionController.collectLatest { controller ->
                    coroutineScope {
                        // The enclosing coroutineScope suspends until the collectors launched
                        // below finish. That keeps this block running for as long as the
                        // controller is current, and lets collectLatest cancel those collectors
                        // together when a new controller arrives.
                        val modules = controller?.modules.orEmpty()
                        // Only the first module of each type is used; any further modules of the
                        // same type are ignored.
                        configureBattery(modules.filterIsInstance<BatteryAcquisitionControllerModule>().firstOrNull())
                        configureBlinker(modules.filterIsInstance<DeviceBlinkerControllerModule>().firstOrNull())
                    }
                }
            } finally {
                reset()
            }
        }
    }

    override fun blinkDevice() {
        // Does nothing when no blinker module is returned.
        getControllerModule<DeviceBlinkerControllerModule>()?.blinkDevice()
    }

    override fun changeSpecies(species: KnownSpecies) {
        acquisitionHandler.changeSpecies(species)
    }

    /**
     * This is an extension on CoroutineScope so that the launched collector becomes a child of the
     * per-controller scope and is cancelled with it. A null module clears battery at once.
     * Otherwise battery keeps its previous value until the stream's first emission.
     */
    internal fun CoroutineScope.configureBattery(
        module: BatteryAcquisitionControllerModule?,
    ) {
        if (module == null) {
            battery.update { null }
            return
        }

        launch {
            module.deviceBatteryStream.collect { new ->
                logger.d { "[configureBattery] - $new" }
                battery.update { new }
            }
        }
    }

    internal fun CoroutineScope.configureBlinker(
        module: DeviceBlinkerControllerModule?
    ) {
        // Cleared before subscribing so that the previous controller's color does not stay visible
        // while the new module has not yet emitted.
        blinkingColor.update { null }
        if (module == null) {
            return
        }

        launch {
            // A null color from the module becomes null here, which deviceBlinkingColor shows as
            // transparent.
            module.blinkingColor.collectLatest { new ->
                blinkingColor.update { new?.let { Color(it.toComposeColor()) } }
            }
        }
    }

    override fun updateKrafiksWaveformViewInfo(viewInfo: SizeAndDensity) {
        // Replaces the previous value. Because a StateFlow skips values equal to its current one,
        // passing the same size and density again does not re-emit.
        krafiksWaveformViewInfo.update { viewInfo }
    }
}
