/*
 * Builds cold flows that search for devices, one transport at a time, through the shared
 * deviceLocator. Each prepare method can run an optional per-device callback, then aggregates
 * single devices into lists of DeviceAndTime. It logs each list with a transport label and moves
 * upstream work onto the IO dispatcher. Nothing is searched until a caller collects the returned
 * flow. The Bluetooth connection path instead tries one direct connection to a remote address and
 * feeds any resulting device into the same aggregation and logging steps.
 */
package vet.inpulse.app.shared.services.deviceLocator

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import vet.inpulse.app.AppDispatchers
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.supportedInterfaces
import vet.inpulse.miroza.core.io.IOOperator.Interface
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.DeviceLocator
import vet.inpulse.miroza.core.locator.aggregateIndefinitely
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.shared.log.LoggerInterface

interface DeviceLocatorService : DeviceLocatorErrorHandler, DeviceLocatorJobManager {
    val deviceTypes: List<out DeviceType>
    val deviceLocator: DeviceLocator
    val devices: StateFlow<List<DeviceAndTime>>
    val locatingState: StateFlow<DeviceLocatorState>
    val searchInterfaces: Set<Interface>

    // The virtual interface is kept for every device type
    fun searchInterfacesFor(deviceType: DeviceType): Set<Interface> =
        searchInterfaces.filterTo(LinkedHashSet()) {
            // filterTo with a LinkedHashSet keeps the order of searchInterfaces: for example,
            // searchInterfaces {USB_HID, VIRTUAL, SOCKET_TCP} and a type supporting only
            // SOCKET_TCP give {VIRTUAL, SOCKET_TCP}.
            it == Interface.VIRTUAL || deviceType.supportedInterfaces().contains(it)
        }

    fun locateDevicesIndefinitely()
    val logger: LoggerInterface
    suspend fun stopLocating(iface: Interface?)
    suspend fun locateDevice(macAddress: String, deviceType: DeviceType?): Device
    /**
     * onEachDevice sees each single device before aggregation, and flowOn places the search, the
     * callback and the aggregation on the IO dispatcher.
     */
    fun prepareWifiLocating(onEachDevice: suspend (Device) -> Unit = {}) =
        deviceLocator.locateDevices(
            transports = listOf(Interface.SOCKET_TCP),
            deviceTypes = deviceTypes
        ).onStart { logger.d { "Starting to locate devices with WIFI" } }
            .onEach(onEachDevice)
            .aggregateIndefinitely().logOnEach("WIFI").flowOn(AppDispatchers.io)

    /**
     * Lists pass through unchanged, and the label only tags the debug line with the transport it
     * came from.
     */
    fun Flow<List<DeviceAndTime>>.logOnEach(ioInterface: String) = this.onEach {
        logger.d { "Received new list from $ioInterface: ${it.map { deviceAndTime -> deviceAndTime.device }}" }
    }

    fun prepareUsbHidLocating(onEachDevice: suspend (Device) -> Unit = {}) =
        deviceLocator.locateDevices(
            transports = listOf(Interface.USB_HID),
            deviceTypes = deviceTypes
        ).onStart { logger.d { "Starting to locate devices with USB-HID" } }.onEach(onEachDevice)
            .aggregateIndefinitely().logOnEach("USB-HID").flowOn(AppDispatchers.io)

    /**
     * Unlike the WIFI and USB-HID variants, this one takes no per-device callback.
     */
    fun prepareBluetoothNativeLocating() =
        deviceLocator.locateDevices(
            transports = listOf(Interface.BLUETOOTH_NATIVE),
            deviceTypes = deviceTypes
        ).onStart { logger.d { "Starting to locate devices with BT-NATIVE" } }
            .aggregateIndefinitely().logOnEach("BT-NATIVE").flowOn(AppDispatchers.io)

    /**
     * The connection flow emits at most one device, which is then aggregated and logged like the
     * search flows.
     */
    fun prepareBluetoothNativeConnection(remoteAddress: RemoteAddress) =
        this.prepareBluetoothConnection(
            remoteAddress = remoteAddress,
            Interface.BLUETOOTH_NATIVE
        ) .onStart { logger.d { "Starting try to connect to device with BT-NATIVE" } }
            .aggregateIndefinitely().logOnEach("BT-NATIVE").flowOn(AppDispatchers.io)

    fun prepareBluetoothConnection(
        remoteAddress: RemoteAddress,
        opInterface: Interface
    ): Flow<Device> =
        flow {
            // A non-Bluetooth interface ends the flow empty without calling the locator.
            if (!opInterface.isBluetooth()) return@flow

            val result = deviceLocator.tryToConnectToBluetoothDevice(
                remoteAddress = remoteAddress,
                operatorInterface = opInterface
            )

            // A failed attempt is logged as a warning rather than thrown, so the collector sees an
            // empty flow instead of an exception.
            result
                .exceptionOrNull()
                ?.let {
                    logger.w(it) { "Failed to connect to device due to: ${it.message}" }
                }

            // Only a successful result is emitted, so this flow yields at most one device.
            result
                .getOrNull()
                ?.let { emit(it) }
        }
}
