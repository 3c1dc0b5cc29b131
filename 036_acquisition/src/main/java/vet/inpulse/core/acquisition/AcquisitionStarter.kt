/*
 * Connects a device, starts acquisition on it with a configuration chosen per device type and, on
 * success, wraps it in an AcquisitionController built from a list of sub-modules. startAcquisition
 * runs the steps in order: connect, create the connection status and statistics flows whose
 * collectors run in the caller's scope, start the device while choosing an ECG sampling rate, then
 * pass that rate to createSubModules. For an InCardioV3 given a Dynamic rate,
 * startAcquisitionInCardioV3autoRate tries rates from high to low and keeps the first one whose
 * measured throughput in connectionStatistics meets a threshold. Any exception thrown after a
 * successful connect disconnects the device and is returned as a Result failure.
 */
package vet.inpulse.core.acquisition

import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.drop
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList

import vet.inpulse.core.acquisition.RequestedEcgSamplingRate.Dynamic
import vet.inpulse.core.acquisition.RequestedEcgSamplingRate.Fixed
import vet.inpulse.core.acquisition.modules.AcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.AlertAcquisitionControllerModule
import vet.inpulse.core.acquisition.modules.implementations.BatteryAcquisitionControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.CapnoAcquisitionControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.DeviceBlinkerControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.EcgAcquisitionControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.HrvAcquisitionControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.NibpAcquisitionControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.PulseBeepAcquisitionControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.TemperatureAcquisitionControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.ppg.PpgAcquisitionControllerModuleImpl
import vet.inpulse.core.acquisition.modules.implementations.ppg.calibration.PpgParametersProvider
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult.Failed
import vet.inpulse.miroza.core.device.data.StartAcquisitionResult.Success
import vet.inpulse.miroza.core.device.module.BatteryModule
import vet.inpulse.miroza.core.device.module.ButtonHandlerModule
import vet.inpulse.miroza.core.device.module.CapnoModule
import vet.inpulse.miroza.core.device.module.EcgModule
import vet.inpulse.miroza.core.device.module.NibpModule
import vet.inpulse.miroza.core.device.module.PpgModule
import vet.inpulse.miroza.core.device.module.RgbLedModule
import vet.inpulse.miroza.core.device.module.TemperatureModule
import vet.inpulse.miroza.core.device.types.Agile
import vet.inpulse.miroza.core.device.types.AgileV2
import vet.inpulse.miroza.core.device.types.BpScan
import vet.inpulse.miroza.core.device.types.BpScanSV1
import vet.inpulse.miroza.core.device.types.BpScanV2
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.HolterV1
import vet.inpulse.miroza.core.device.types.InCardio
import vet.inpulse.miroza.core.device.types.InCardioCs
import vet.inpulse.miroza.core.device.types.InCardioV3
import vet.inpulse.miroza.core.device.types.InMonitorBasic
import vet.inpulse.miroza.core.device.types.InMonitorV2
import vet.inpulse.miroza.core.io.engine.ChannelStatus
import vet.inpulse.miroza.core.protocol.message.EcgGain
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate.Hz1000
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate.Hz16000
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate.Hz2000
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate.Hz4000
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate.Hz500
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate.Hz533
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate.Hz8000
import vet.inpulse.miroza.core.protocol.message.ModuleConfig
import vet.inpulse.shared.log.LoggerInterface

/**
 * Keeps the PPG parameters provider and the NIBP calculator only so it can hand them to the PPG
 * and NIBP controller modules that createSubModules builds.
 */
class AcquisitionStarter(
    private val ppgParametersProvider: PpgParametersProvider,
    private val nibpCalculator: NibpCalculator,
) {
    private val logger: LoggerInterface =
        acquisitionLogModule.getLogger(AcquisitionStarter::class.simpleName.orEmpty())

    /**
     * Never throws for the failures it handles here: each one comes back as Result.failure. The
     * scope owns every coroutine started for this acquisition, both the two collector coroutines
     * and the ones the sub-modules receive. modules decides which sub-modules are created, and it
     * also decides what is started on InCardioV3, InMonitorBasic and InMonitorV2.
     */
    suspend fun startAcquisition(
        device: Device,
        species: KnownSpecies,
        scope: CoroutineScope,
        modules: AcquisitionModuleRequest = AcquisitionModuleRequest.all(),
        requestedEcgSamplingRate: RequestedEcgSamplingRate = Fixed(Hz500),
        useSamplingRateEstimator: Boolean = false,
        hrvTimeout: Duration = 5.toDuration(DurationUnit.SECONDS),
    ): Result<AcquisitionController> {
        // Set only after connect succeeds, so the catch block disconnects only a device that
        // really connected. A failed connect returns early, before this flag is set, so no
        // disconnect is attempted.
        var connected = false
        return try {
            val result = device.connect()
            if (!result) {
                return Result.failure(
                    IllegalStateException("Failed to connect to device ${device.deviceInfo}")
                )
            }
            connected = true
            logger.d{ "DEVICE WAS CONNECTED !" }
            // Both flows are created before the device is started because the InCardioV3 auto-rate
            // search reads throughput from connectionStatistics while it tries each rate.
            val connectionStatus = createConnectionStatus(scope, device)
            val connectionStatistics = createConnectionStatistics(scope, device)

            // Each branch gives a pair of a start result and the ECG rate later passed to
            // createSubModules. A null rate means no ECG rate was chosen, which createSubModules
            // rejects if ECG is then requested on an EcgModule device.
            val (startResult, selectedEcgSamplingRate) = when (device) {
                is Agile ->
                    device.startAcquisition() to Hz500
                is InCardio ->
                    device.startAcquisition() to Hz500
                is InCardioCs ->
                    device.startAcquisition() to Hz500
                is InCardioV3 -> {
                    // When ECG is not requested, InCardioV3 is not started at all, and the branch
                    // still reports Success.
                    if (modules.ecg) {
                        when(val rate = requestedEcgSamplingRate) {
                            is Dynamic -> {
                                // A Dynamic request searches downward from its initial rate. If
                                // that rate is not in the search table, the
                                // IllegalArgumentException thrown there reaches the catch below.
                                startAcquisitionInCardioV3autoRate(
                                    device,
                                    rate.initialSamplingRate,
                                    connectionStatistics,
                                )
                            }
                            is Fixed -> {
                                device.startAcquisition(
                                    ModuleConfig.Ecg(
                                        rate.samplingRate,
                                        EcgGain.Gain2,
                                    )
                                ) to rate.samplingRate
                            }
                        }
                    } else {
                        Success to null
                    }
                }
                is InMonitorBasic -> {
                    // InMonitorBasic has one switch for ECG and PPG, so requesting either one
                    // starts both.
                    val startEcgPpg = modules.ecg || modules.ppg
                    val startTemperature = modules.temperature

                    val result = device.startAcquisition(startEcgPpg, startTemperature)
                    logger.d { "InMonitorBasic acquisition started with $result" }
                    result to Hz500
                }
                is BpScan,
                is BpScanV2,
                is BpScanSV1,
                    ->
                    Success to null
                is InMonitorV2 -> {
                    // Only the requested modules are configured. If none is requested, the device
                    // is not started and Hz500 is still reported.
                    buildList {
                        if (modules.ecg) {
                            add(ModuleConfig.Ecg(Hz500, EcgGain.Gain2))
                        }
                        if (modules.ppg) {
                            add(ModuleConfig.Ppg())
                        }
                        if (modules.temperature) {
                            add(ModuleConfig.Temperature())
                        }
                    }.takeIf { it.isNotEmpty() }
                        ?.let {
                            device.startAcquisition(it) to Hz500
                        }
                        ?: (Success to Hz500)

                }
                is AgileV2 ->
                    device.startAcquisition() to Hz533
                is HolterV1 ->
                    device.startAcquisition() to Hz533
            }

            // A Failed result is first published on connectionStatus and then thrown, so it goes
            // through the same catch as every other error: the device is disconnected and a
            // failure is returned.
            when (startResult) {
                Success -> {
                    val controllerModules = createSubModules(
                        scope,
                        device,
                        modules,
                        species,
                        useSamplingRateEstimator,
                        hrvTimeout,
                        selectedEcgSamplingRate
                    )

                    return Result.success(
                        AcquisitionController(
                            device,
                            scope,
                            controllerModules,
                            connectionStatus,
                            connectionStatistics,
                        )
                    )
                }
                is Failed -> {
                    val ex = IllegalStateException(
                        "Failed to start acquisition with device ${device.deviceInfo}: ${startResult.cause}",
                        startResult.cause,
                    )
                    connectionStatus.emit(ChannelStatus.Error(ex))
                    throw IllegalStateException(ex.toString())
                }
            }
        } catch (ex: Exception) {
            if(connected) device.disconnect()
            Result.failure(ex)
        }
    }

    /**
     * Returns at once with a default DeviceConnectionStatistics value. The flow is filled by a
     * coroutine in scope, which runs collectConnectionStatistics and lives until the scope is
     * cancelled.
     */
    private fun createConnectionStatistics(
        scope: CoroutineScope,
        device: Device
    ): MutableStateFlow<DeviceConnectionStatistics> {
        val connectionStatistics = MutableStateFlow(DeviceConnectionStatistics())
        scope.launch {
            collectConnectionStatistics(device, connectionStatistics)
        }
        return connectionStatistics
    }

    /**
     * Starts at ChannelStatus.Connected, since it is only called after a successful connect. A
     * collector coroutine in scope then updates it.
     */
    private fun createConnectionStatus(
        scope: CoroutineScope,
        device: Device
    ): MutableStateFlow<ChannelStatus> {
        val connectionStatus = MutableStateFlow<ChannelStatus>(ChannelStatus.Connected)
        scope.launch {
            collectConnectionStatus(device, connectionStatus)
        }
        return connectionStatus
    }

    /**
     * Each module is added only if it was requested and the device implements the matching
     * interface. Battery and blinker modules depend only on the interface. The order of the steps
     * matters because HRV, pulse beep and the alert module are built from controllers created
     * earlier in this method.
     */
    private fun createSubModules(
        scope: CoroutineScope,
        device: Device,
        modules: AcquisitionModuleRequest,
        species: KnownSpecies,
        useSamplingRateEstimator: Boolean,
        hrvTimeout: Duration,
        selectedEcgSamplingRate: EcgSamplingRate?,
    ): List<AcquisitionControllerModule> {
        val controllers = mutableListOf<AcquisitionControllerModule>()
        var ecgController: EcgAcquisitionControllerModuleImpl? = null
        var ppgController: PpgAcquisitionControllerModuleImpl? = null
        if (modules.ecg && device is EcgModule) {
            // Throws IllegalArgumentException when no ECG rate was selected, for example for
            // BpScan types, which report null.
            requireNotNull(selectedEcgSamplingRate) {
                "Ecg sampling rate must be set when using Ecg"
            }
            ecgController = EcgAcquisitionControllerModuleImpl(
                scope,
                device,
                species,
                useSamplingRateEstimator,
                selectedEcgSamplingRate,
                hrvTimeout,
            )
            controllers.add(ecgController)
        }

        if (modules.ppg && device is PpgModule) {
            ppgController = PpgAcquisitionControllerModuleImpl(
                scope,
                device,
                device.deviceInfo.deviceType,
                device.deviceInfo.firmwareVersion,
                ppgParametersProvider,
                useSamplingRateEstimator,
            ).also {
                controllers.add(it)
            }
        }

        // HRV and pulse beep are created whenever ECG or PPG exists. A missing side is fed an
        // empty flow, so each of them works from a single source when only one is present.
        if (ecgController != null || ppgController != null) {
            val ecgPeaks = ecgController?.rawPeakDetectionStream ?: emptyFlow()
            val ppgPeaks = ppgController?.rawPeakDetectionStream ?: emptyFlow()
            HrvAcquisitionControllerModuleImpl(
                scope,
                ecgPeaks,
                ppgPeaks,
                species
            ).also {
                controllers.add(it)
            }

            val ecgPulse = ecgController?.ecgBeepStream ?: emptyFlow()
            val ppgPulse = ppgController?.ppgBeepStream ?: emptyFlow()
            PulseBeepAcquisitionControllerModuleImpl(
                scope,
                ecgPulse,
                ppgPulse,
            ).also{
                controllers.add(it)
            }
        }

        // The button handler is passed only when the device also implements ButtonHandlerModule;
        // otherwise it is null.
        if (modules.nibp && device is NibpModule) {
            controllers.add(
                NibpAcquisitionControllerModuleImpl(
                    scope,
                    device,
                    (device as? ButtonHandlerModule),
                    nibpCalculator,
                    species,
                )
            )
        }

        if (modules.temperature && device is TemperatureModule) {
            controllers.add(TemperatureAcquisitionControllerModuleImpl(scope, device))
        }

        if (device is BatteryModule) {
            controllers.add(BatteryAcquisitionControllerModuleImpl(scope, device))
        }

        // Receives the controller list as it stands here, holding ECG, PPG, HRV, pulse beep, NIBP,
        // temperature and battery controllers where present. The capno and blinker controllers are
        // appended after this call.
        AlertAcquisitionControllerModule.fromControllers(
            scope,
            controllers,
        ).also {
            controllers.add(it)
        }

        if (modules.capno && device is CapnoModule) {
            controllers.add(CapnoAcquisitionControllerModuleImpl(scope, device))
        }
        if (device is RgbLedModule) {
            controllers.add(DeviceBlinkerControllerModuleImpl(scope, device))
        }
        return controllers
    }

    /**
     * Returns the start result together with the rate that was kept, or null on failure. A Failed
     * start on any attempt ends the search at once, with no lower rate tried.
     */
    private suspend fun startAcquisitionInCardioV3autoRate(
        device: InCardioV3,
        requestedSamplingRate: EcgSamplingRate,
        connectionStatistics: MutableStateFlow<DeviceConnectionStatistics>,
    ): Pair<StartAcquisitionResult, EcgSamplingRate?> {
        // Entries are ordered from highest to lowest rate. Each threshold is the rate times 26, so
        // Hz2000 must reach an average of 52,000. Hz500 has threshold 0 and marks the fallback,
        // which is accepted without measuring. Because Hz533 is absent, it cannot be used as a
        // starting rate.
        val fsToThroughputMap = listOf(
            Hz16000 to (16_000 * 26),
            Hz8000 to (8_000 * 26),
            Hz4000 to (4_000 * 26),
            Hz2000 to (2_000 * 26),
            Hz1000 to (1_000 * 26),
            Hz500 to 0,
        )
        val startingFsIdx = fsToThroughputMap.indexOfFirst { it.first == requestedSamplingRate }
        if (startingFsIdx < 0) {
            throw IllegalArgumentException("Can't find requested sampling rate")
        }

        // Starts at the requested rate and moves only toward lower rates, so a search begun at
        // Hz4000 tries Hz4000, Hz2000, Hz1000 and then Hz500.
        for (idx in startingFsIdx..fsToThroughputMap.lastIndex) {
            val (samplingRate, expectedThroughput) = fsToThroughputMap[idx]
            logger.d { "Trying to acquire with: $samplingRate. expected throughput: $expectedThroughput." }
            val res = device.startAcquisition(
                ModuleConfig.Ecg(
                    samplingRate,
                    EcgGain.Gain2,
                )
            )
            if (res is Failed) {
                return res to null
            }

            if (expectedThroughput <= 0) {
                logger.d { "Acquiring with $samplingRate as fallback. Returning success." }
                // This is fallback value
                return Success to samplingRate
            }

            delay(100)
            // Suspends until twelve new statistics values arrive after the current one, which a
            // StateFlow delivers first and which is dropped here. Because a StateFlow skips values
            // equal to the previous one, this waits for the statistics to change twelve times.
            val samples = connectionStatistics.drop(1) // ignore the first
                .take(12)
                .toList()
            // Only samples 9 to 12 are averaged, so early readings taken while the stream is
            // ramping up are left out. A missing channelStatistics counts as 0.
            val lastThroughputSamples = samples.subList(8, 12).map {
                it.channelStatistics?.recentBytesReceivedPerSecond ?: 0L
            }
            // Integer division: samples of 50,000, 52,000, 54,000 and 52,000 average to 52,000,
            // which passes the Hz2000 threshold of 52,000 exactly.
            val averageThroughput = lastThroughputSamples.sum() / lastThroughputSamples.size

            logger.d { "Acquiring with $samplingRate got averageThroughput: $averageThroughput. last: $lastThroughputSamples" }
            if (averageThroughput >= expectedThroughput) {
                return Success to samplingRate
            }
            // Acquisition is stopped, followed by a short pause, before the next lower rate is
            // started on the same device.
            device.stopAcquisition()
            delay(100)
        }

        // Reached only if the loop ends without returning, which the zero-threshold Hz500 entry
        // prevents once its start succeeds.
        return Failed(IllegalStateException("Couldn't find adequate sampling frequency.")) to null
    }
}
