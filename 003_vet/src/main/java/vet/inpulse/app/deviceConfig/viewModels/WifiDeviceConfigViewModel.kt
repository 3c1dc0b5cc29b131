/*
 * Drives a screen that shows the Wi-Fi networks a bound device can see and lets the user connect
 * it to one or disconnect it. bindDevice must run first: it stores the device, publishes its IO
 * interface and, for Wi-Fi capable devices, starts a scan loop that refreshes the network list
 * every two seconds. Picking a network stores it and sets a popup state whose callback saves the
 * chosen step in currentStateAction. The step runs at once, or, when the device is linked over
 * TCP, waits behind a warning popup. Disconnecting or dismissing the popup restarts the scan loop.
 */
package vet.inpulse.app.deviceConfig.viewModels

import cafe.adriel.voyager.core.model.ScreenModel
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.deviceConfig.data.WifiNetworkItemModel
import vet.inpulse.app.deviceConfig.data.WifiPopupState
import vet.inpulse.app.deviceConfig.deviceConfigLogModule
import vet.inpulse.app.shared.utils.DevicesHolder
import vet.inpulse.miroza.core.device.data.AccessPoint
import vet.inpulse.miroza.core.device.data.WifiAuthMode
import vet.inpulse.miroza.core.device.module.WifiModule
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.util.repeatUntilSuccess
import vet.inpulse.shared.log.LoggerInterface

class WifiDeviceConfigViewModel : ScreenModel, KoinComponent {

    private val devicesHolder: DevicesHolder by inject()

    internal val logger: LoggerInterface = deviceConfigLogModule.getLogger(this::class)

    private var device: Device? = null
    /**
     * SupervisorJob keeps one failing child, such as a scan, from cancelling the connect or
     * disconnect jobs.
     */
    internal val scope = CoroutineScope(SupervisorJob())

    private val _deviceIOOperator = MutableStateFlow<IOOperator.Interface?>(null)
    val deviceIOOperator: StateFlow<IOOperator.Interface?> = _deviceIOOperator.asStateFlow()

    /**
     * Compared with each SSID to mark the connected entry and to choose between the disconnect and
     * connect flows.
     */
    internal val wifiNetworkName = MutableStateFlow("")

    /**
     * Raw results of the latest scan, before grouping per SSID, so a tapped list item can be
     * mapped back to its AccessPoint.
     */
    private val realNetworkItems = MutableStateFlow(listOf<AccessPoint>())

    private val _networkItems = MutableStateFlow(listOf<WifiNetworkItemModel>())
    val networkItems = _networkItems.asStateFlow()

    private val _wifiScanningState = MutableStateFlow(false)
    val wifiScanningState = _wifiScanningState.asStateFlow()

    internal val _wifiConnectPopupState = MutableStateFlow<WifiPopupState>(WifiPopupState.Idle)
    val wifiConnectPopupState = _wifiConnectPopupState.asStateFlow()

    internal val _wifiConnectPopupOpen = MutableStateFlow(false)
    val wifiConnectPopupOpen = _wifiConnectPopupOpen.asStateFlow()

    val isShowingDeviceConnectedViaWifiWarningPopup = MutableStateFlow(false)

    /**
     * Pending connect or disconnect step, kept when a warning popup must be confirmed first;
     * cleared once a connect or disconnect starts.
     */
    var currentStateAction: (() -> Unit)? = null

    internal var wifiScanJob: Job? = null
    internal var wifiConnectJob: Job? = null

    private var configuringAccessPoint: AccessPoint? = null

    fun bindDevice(deviceMac: String) {
        device = devicesHolder.getDeviceOrNull(deviceMac)

        val boundDevice = device ?: return

        // Published even when the device has no Wi-Fi support, because the TCP check in
        // performStateActionOrShowDialogToConfirm reads it.
        _deviceIOOperator.update {
            boundDevice.`interface`
        }

        if (boundDevice !is WifiModule) return

        scope.launch {
            repeatUntilSuccess(3) {
                bindDeviceWifiName(boundDevice)
            }

            // Scanning starts only after the name binding step, in the same coroutine, so the
            // first list can mark the connected network.
            wifiScanJob?.cancel()
            wifiScanJob = scope.launch {
                wifiScannerJob(boundDevice)
            }
        }
    }

    fun selectWifiNetwork(network: WifiNetworkItemModel) {
        device ?: return

        // Matches by name against the latest raw scan; a network missing from it is ignored and no
        // popup opens.
        val selectedNetwork = realNetworkItems.value.firstOrNull { it.ssid == network.name }
            ?: return

        // Read later by connectToWifiNetwork, which connects to this entry rather than to the list
        // item.
        configuringAccessPoint = selectedNetwork

        if (selectedNetwork.ssid == wifiNetworkName.value) {
            _wifiConnectPopupState.update {
                WifiPopupState.Disconnect(network.name) {
                    currentStateAction = {
                        disconnectWifi()
                        _wifiConnectPopupOpen.update { false }
                        _wifiConnectPopupState.update { WifiPopupState.Idle }
                    }

                    performStateActionOrShowDialogToConfirm()
                }
            }
        } else {
            if (selectedNetwork.authMode == WifiAuthMode.Open) {
                // Open networks skip the password popup; the popup state stays as it was, and only
                // the action sets Connecting.
                currentStateAction = {
                    connectToWifiNetwork(null)

                    _wifiConnectPopupState.update { WifiPopupState.Connecting(network.name) {} }
                }

                performStateActionOrShowDialogToConfirm()
            } else {
                _wifiConnectPopupState.update {
                    WifiPopupState.Password(network.name) { password ->
                        currentStateAction = {
                            connectToWifiNetwork(password)
                        }
                        performStateActionOrShowDialogToConfirm()
                    }
                }
            }
        }

        // Set in every branch that gets this far, so the popup opens even when the action ran
        // straight away.
        _wifiConnectPopupOpen.update { true }
    }

    private fun performStateActionOrShowDialogToConfirm() {
        // A device reached over TCP may lose that link when its Wi-Fi changes, so the user must
        // confirm first.
        if (deviceIOOperator.value == IOOperator.Interface.SOCKET_TCP) {
            isShowingDeviceConnectedViaWifiWarningPopup.update { true }
        } else {
            currentStateAction?.invoke()
        }
    }

    fun dismissWifiConnection() {
        // While Connecting the popup stays open; other states close it and reset to Idle.
        if (wifiConnectPopupState.value !is WifiPopupState.Connecting) {
            _wifiConnectPopupOpen.update { false }
            _wifiConnectPopupState.update { WifiPopupState.Idle }
        }

        wifiScanJob?.cancel()
        wifiScanJob = scope.launch {
            val boundDevice = device

            if (boundDevice !is WifiModule) return@launch

            wifiScannerJob(boundDevice)
        }
    }

    fun connectToWifiNetwork(password: String?) {
        val boundDevice = device ?: return
        if (boundDevice !is WifiModule) return

        // Without a prior selectWifiNetwork there is nothing to connect to, and the call returns.
        val accessPoint = configuringAccessPoint ?: return

        currentStateAction = null

        // Only one connect attempt runs; a new one cancels the earlier one.
        wifiConnectJob?.cancel()
        wifiConnectJob = scope.launch {
            // The password typed now is sent with the scanned entry's SSID and auth mode.
            connectToWifiNetworkLambda(password, accessPoint, boundDevice)
        }
    }

    internal fun disconnectWifi() {
        val boundDevice = device ?: return
        if (boundDevice !is WifiModule) return

        currentStateAction = null

        scope.launch {
            wifiConnectJob?.cancel()
            // The name is cleared only on success, so the next scan stops marking that network as
            // connected.
            boundDevice.wifiDisconnect()
                .onSuccess {
                    wifiNetworkName.update { "" }
                }

            wifiScanJob?.cancel()
            wifiScanJob = scope.launch {
                wifiScannerJob(boundDevice)
            }
        }
    }

    internal suspend fun wifiScannerJob(
        wifiDevice: WifiModule,
    ) {
        try {
            _wifiScanningState.update { true }

            // Scan failures are skipped, and the loop keeps the last list and tries again after
            // the delay.
            while (coroutineContext.isActive) {
                wifiDevice.scanWifiNetworks().onSuccess { networks ->
                    realNetworkItems.update {
                        networks
                    }

                    _networkItems.update {
                        processAccessPointList(networks)
                            .map { accessPoint ->
                                WifiNetworkItemModel(
                                    name = accessPoint.ssid,
                                    wifiBars = accessPoint.rssi.getWifiBars(),
                                    locked = accessPoint.authMode != WifiAuthMode.Open,
                                    connected = wifiNetworkName.value == accessPoint.ssid
                                )
                            }
                            .sortedByDescending { it.wifiBars }
                    }
                }
                delay(2000)
            }
        } finally {
            // Runs on cancellation too, so the scanning flag drops when the job is cancelled or
            // the scope disposed.
            _wifiScanningState.update { false }
        }
    }

    // Keeps a single entry per SSID
    private fun processAccessPointList(
        accessPoints: List<AccessPoint>
    ) = accessPoints.sortedByDescending { it.rssi }
        .associateBy { it.ssid }
        .values
        .toList()

    /**
     * Converts RSSI in dBm to 0–3 bars: -95 gives 0, -75 gives 1, -65 gives 2 and -50 gives 3;
     * values outside -1000 to 999 give 0.
     */
    private fun Int.getWifiBars() = when (this) {
        in -1000..<-90 -> 0
        in -90..<-70 -> 1
        in -70..<-60 -> 2
        in -60..<1000 -> 3
        else -> {
            0
        }
    }

    override fun onDispose() {
        // Cancelling the scope stops all its jobs, and the scope cannot launch new ones after
        // this.
        scope.cancel()
        wifiScanJob?.cancel()
        wifiConnectJob?.cancel()
        device = null
        configuringAccessPoint = null
    }
}
