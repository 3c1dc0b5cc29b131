/*
 * Runs one record's device acquisition: startAcquisition picks the acquisition modules from the
 * record type and an ECG sampling rate from preferences, then asks the injected starter for a
 * controller. On success it publishes the connection state and controller through state flows and
 * starts supervision, channel-statistics and device-event work. On failure it clears canRecord and
 * resets the state to Disconnected only when no controller exists yet. finishRecord and
 * tryToReconnect pass this handler to disconnectAfterRecord and reconnectDevice. All coroutines
 * share one Default-dispatcher scope with a SupervisorJob, so a failing child does not cancel its
 * siblings.
 */
package vet.inpulse.app.acquisition.shared.services.impl

import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.shared.acquisition.services.RecordAcquisitionHandler
import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.data.DeviceInterfaceSamplingFrequency
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.services.deviceLocator.DeviceLocatorService
import vet.inpulse.core.acquisition.AcquisitionController
import vet.inpulse.core.acquisition.AcquisitionModuleRequest
import vet.inpulse.core.acquisition.AcquisitionStarter
import vet.inpulse.core.acquisition.RequestedEcgSamplingRate
import vet.inpulse.core.acquisition.getAcquisitionLogModule
import vet.inpulse.core.client.acquisition.persistence.AcquisitionPersistenceHandler
import vet.inpulse.core.client.acquisition.persistence.IAcquisitionPersistenceConfigurator
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.KnownSpecies
import vet.inpulse.core.models.model.Record
import vet.inpulse.core.models.model.RecordType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.engine.ChannelStatistics
import vet.inpulse.miroza.core.locator.DeviceInfo
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.protocol.message.EcgSamplingRate
import vet.inpulse.shared.utils.childScope

class RecordAcquisitionHandlerImpl(
  override val record: Record,
  species: KnownSpecies,
) : RecordAcquisitionHandler, KoinComponent {

  private val logger = getAcquisitionLogModule().getLogger("AcquisitionManager")

  /**
   * Koin's inject resolves lazily, so each dependency is looked up on first access, not at
   * construction.
   */
  private val appPreferences by inject<AppPreferences>()
  private val acquisitionStarter by inject<AcquisitionStarter>()
  private val db: ClientDataRepository by inject()
  private val deviceLocator: DeviceLocatorService by inject()
  private val acquisitionPersistenceConfigurator: IAcquisitionPersistenceConfigurator by inject()

  private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())

  /**
   * Stays null until a start succeeds, and is replaced on each later successful start.
   */
  override val acquisitionController = MutableStateFlow<AcquisitionController?>(null)
  override val connectionState = MutableStateFlow<DeviceConnectionState>(
    DeviceConnectionState.Disconnected,
  )
  override val species = MutableStateFlow(species)
  override val persistenceHandler = MutableStateFlow<AcquisitionPersistenceHandler?>(null)
  /**
   * Holds the runSupervised job so a new successful start can cancel it first and only one
   * supervision loop runs.
   */
  private var connectionSupervisorJob: Job? = null
  private var wasRecording = false

  /**
   * When non-null, this takes precedence over every preference-based choice of rate in
   * startAcquisition.
   */
  private var currentEcgSamplingRate: EcgSamplingRate? = null

  override val connectionStatistics = MutableStateFlow<ChannelStatistics?>(null)
  /**
   * Set to false whenever a start attempt fails.
   */
  override val canRecord: MutableStateFlow<Boolean> = MutableStateFlow(false)

  /**
   * Tracks the running reconnect coroutine so tryToReconnect can cancel it before launching
   * another.
   */
  private var reconnectJob: Job? = null

  /**
   * The state becomes Connecting synchronously, so observers see it before the asynchronous start
   * below runs.
   */
  override fun startAcquisition(device: Device) {
    connectionState.update { DeviceConnectionState.Connecting(device.deviceInfo.macAddress) }
    scope.launch {
      // The when is exhaustive, so a new preference frequency will not compile until it is mapped
      // here, for example HZ_1000 to Hz1000.
      fun DeviceInterfaceSamplingFrequency.toEcgSamplingRate(): EcgSamplingRate {
        return when (this) {
          DeviceInterfaceSamplingFrequency.HZ_500 -> EcgSamplingRate.Hz500
          DeviceInterfaceSamplingFrequency.HZ_1000 -> EcgSamplingRate.Hz1000
          DeviceInterfaceSamplingFrequency.HZ_2000 -> EcgSamplingRate.Hz2000
          DeviceInterfaceSamplingFrequency.HZ_4000 -> EcgSamplingRate.Hz4000
        }
      }

      // Prepare all variables and flags.
      val modules = when (record.recordType()) {
        // Anesthetic records request every module, and any record type not listed falls back to
        // unknown().
        RecordType.ANESTHETIC_RECORD -> AcquisitionModuleRequest.all()
        RecordType.NIBP_RECORD -> AcquisitionModuleRequest.onlyNibp()
        RecordType.ECG_RECORD -> AcquisitionModuleRequest.onlyEcg()
        else -> AcquisitionModuleRequest.unknown()
      }
      val isWifiConnection = device.interfaceInfo is DeviceInterfaceInfo.Network
      val isUsbConnection = device.interfaceInfo is DeviceInterfaceInfo.Usb
      // The advanced flag is read as its current value, while the per-interface frequencies below
      // are awaited with first().
      val isInterfaceConstrainedSamplingFrequency =
        appPreferences.advancedEcgSamplingFrequency.value
      // Example: with the advanced setting off, any interface gets Hz500. With it on, a USB device
      // set to HZ_2000 gets Hz2000, and a device that is neither Network nor Usb uses the
      // Bluetooth preference.
      val desiredSamplingRate = currentEcgSamplingRate
        ?: when {
          // Wi-Fi connections use the sampling rate selected for Wi-Fi.
          isInterfaceConstrainedSamplingFrequency && isWifiConnection ->
            appPreferences.wifiSelectedSamplingFrequency.first().toEcgSamplingRate()

          // USB connections use the sampling rate selected for USB.
          isInterfaceConstrainedSamplingFrequency && isUsbConnection ->
            appPreferences.usbSelectedSamplingFrequency.first().toEcgSamplingRate()

          // Any other interface uses the sampling rate selected for Bluetooth.
          isInterfaceConstrainedSamplingFrequency ->
            appPreferences.bluetoothSelectedSamplingFrequency.first().toEcgSamplingRate()

          // Without the advanced setting, use 500 Hz.
          else -> EcgSamplingRate.Hz500
        }
      logger.d {
        "desiredFs: $desiredSamplingRate  " +
          "experimental: $isInterfaceConstrainedSamplingFrequency  wifi: $isWifiConnection"
      }
      // Persistence runs in a child of this handler's scope, and the chosen rate is passed wrapped
      // in Dynamic.
      val acquisitionResult = acquisitionStarter.startAcquisition(
        device = device,
        knownSpecies = species.value,
        persistenceScope = scope.childScope(),
        modules = modules,
        requestedEcgSamplingRate = RequestedEcgSamplingRate.Dynamic(desiredSamplingRate),
      )
      logger.d { "startAcquisition result: $acquisitionResult" }

      acquisitionResult
        .onSuccess { acquisitionController ->
          connectionState.update {
            // Connected is published before the controller flow is updated, so an observer can
            // briefly see Connected while acquisitionController is still null or still holds an
            // older controller.
            DeviceConnectionState.Connected(
              deviceInfo = device.deviceInfo,
              interfaceInfo = device.getInterface(),
            )
          }
          // The power grid frequency is taken from the preference's current value once, at
          // connection time.
          acquisitionController.setUtilityFrequency(
            appPreferences.selectedPowerGridFrequency.value,
          )

          logger.d { "updating acquisitionController with $acquisitionController" }
          // The qualified this is needed because the lambda parameter shadows the property of the
          // same name.
          this@RecordAcquisitionHandlerImpl.acquisitionController.update { acquisitionController }

          // The previous supervision job is cancelled before it is replaced, so two controllers
          // are never supervised at once.
          connectionSupervisorJob?.cancel()
          connectionSupervisorJob = scope.launch {
            acquisitionController.runSupervised(this@RecordAcquisitionHandlerImpl)
          }

          acquisitionController.launchWhileConnected {
            acquisitionController.handleChannelStatistics(this@RecordAcquisitionHandlerImpl)
          }

          // Handle device events.
          acquisitionController.launchWhileConnected {
            // The device is passed along so event handling knows which device this connection
            // belongs to.
            handleDeviceEvents(
              device = device,
              recordAcquisitionHandler = this@RecordAcquisitionHandlerImpl,
            )
          }
        }
        .onFailure { error ->
          logger.w(error) { "Failed to start acquisition: ${error.message}" }
          canRecord.update { false }
          // With no controller yet, the state drops back to Disconnected. Otherwise it stays
          // Connecting, and the existing controller's recoverStartFailure receives the device and
          // the failed result.
          scope.launch {
            if (acquisitionController.value == null) {
              connectionState.update { DeviceConnectionState.Disconnected }
            }
            acquisitionController.value?.recoverStartFailure(this@RecordAcquisitionHandlerImpl, device, acquisitionResult)
          }
        }
    }
  }

  /**
   * If the connection to the device is broken, try to reconnect to it.
   */
  private suspend fun tryToReconnect(previouslyConnectedDeviceInfo: DeviceInfo, error: Throwable) {
    // The log names the caller's coroutine, read from the current context, so the trigger for the
    // reconnect can be traced.
    logger.d { "Trying to reconnect to device: $error (called from ${currentCoroutineContext()[CoroutineName]})" }

    // Cancel any previous reconnect job so only one reconnect attempt runs at a time.
    reconnectJob?.cancel()
    // Cancel-then-launch keeps at most one reconnectDevice coroutine running from this handler.
    reconnectJob = scope.launch {
      reconnectDevice(deviceInfo = previouslyConnectedDeviceInfo, acquisition = this@RecordAcquisitionHandlerImpl)
    }
  }

  override fun finishRecord() {
    logger.d { "finishRecord" }
    // This is null when no controller was ever set, and then Disconnecting carries a null address.
    val macAddress = acquisitionController.value?.deviceInfo?.macAddress
    connectionState.update { DeviceConnectionState.Disconnecting(macAddress) }

    scope.launch {
      disconnectAfterRecord(macAddress = macAddress, acquisition = this@RecordAcquisitionHandlerImpl)
    }
  }

  override fun changeSpecies(species: KnownSpecies) {
    // startAcquisition reads species.value when its coroutine reaches the starter call, so a start
    // already past that point keeps the species it read.
    this.species.update { species }
  }
}
