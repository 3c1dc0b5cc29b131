/*
 * Declares a device discovery service that builds cold flows, each scanning one transport (TCP
 * socket, USB HID or native Bluetooth) or trying one direct Bluetooth connection. The transport
 * builders ask deviceLocator for devices of deviceTypes, log the start and every aggregated list,
 * and move upstream work to the IO dispatcher. Nothing runs until a returned flow is collected,
 * and each new collection starts a fresh search. Implementations supply the locator, types,
 * logger, state flows and the start, stop and search operations.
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
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceAndTime
import vet.inpulse.miroza.core.locator.DeviceLocator
import vet.inpulse.miroza.core.locator.aggregateIndefinitely
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.shared.log.LoggerInterface

interface DeviceLocatorService : DeviceLocatorErrorHandler, DeviceLocatorJobManager {
    val deviceLocator: DeviceLocator
    val deviceTypes: List<DeviceType>
    val logger: LoggerInterface

    val devices: StateFlow<List<DeviceAndTime>>
    val locatingState: StateFlow<DeviceLocatorState>

    fun locateDevicesIndefinitely()
    suspend fun stopLocating(ioInterface: IOOperator.Interface?)
    suspend fun searchDevice(macAddress: String) : Device?


    fun prepareWifiLocating(
        onEachDevice: suspend (device: Device) -> Unit = {}
    ): Flow<List<DeviceAndTime>> {
        // Only SOCKET_TCP is scanned; onEachDevice runs inline on each found Device before
        // aggregation, so a slow callback delays every later list.
        return deviceLocator.locateDevices(
            operatorInterfaces = listOf(IOOperator.Interface.SOCKET_TCP),
            deviceTypes = deviceTypes
        )
            .onStart { logger.d { "Starting to locate devices with WIFI" } }
            .onEach(action = onEachDevice)
            .aggregateIndefinitely()
            .logOnEach("WIFI")
            .flowOn(AppDispatchers.io)
    }

    fun prepareUsbHidLocating(
        onEachDevice: suspend (device: Device) -> Unit = {}
    ): Flow<List<DeviceAndTime>> {
        return deviceLocator.locateDevices(
            operatorInterfaces = listOf(IOOperator.Interface.USB_HID),
            deviceTypes = deviceTypes
        )
            .onStart { logger.d { "Starting to locate devices with USB-HID" } }
            .onEach(action = onEachDevice)
            .aggregateIndefinitely()
            .logOnEach("USB-HID")
            .flowOn(AppDispatchers.io)
    }

    /**
     * Unlike the WIFI and USB-HID builders, this one has no per-device callback.
     */
    fun prepareBluetoothNativeLocating(): Flow<List<DeviceAndTime>> {
        return deviceLocator.locateDevices(
            operatorInterfaces = listOf(IOOperator.Interface.BLUETOOTH_NATIVE),
            deviceTypes = deviceTypes
        )
            .onStart { logger.d { "Starting to locate devices with BT-NATIVE" } }
            .aggregateIndefinitely()
            .logOnEach("BT-NATIVE")
            .flowOn(AppDispatchers.io)
    }

    /**
     * The source is a single connection attempt rather than a scan, so aggregateIndefinitely
     * receives at most one Device here.
     */
    fun prepareBluetoothNativeConnection(remoteAddress: RemoteAddress): Flow<List<DeviceAndTime>> {
        return prepareBluetoothConnection(
            remoteAddress = remoteAddress,
            opInterface = IOOperator.Interface.BLUETOOTH_NATIVE
        )
            .onStart { logger.d { "Starting try to connect to device with BT-NATIVE" } }
            .aggregateIndefinitely()
            .logOnEach("BT-NATIVE")
            .flowOn(AppDispatchers.io)
    }

    /**
     * Emits at most one Device, and emits nothing when the interface is not Bluetooth or the
     * attempt fails.
     */
    fun prepareBluetoothConnection(
        remoteAddress: RemoteAddress,
        opInterface: IOOperator.Interface
    ): Flow<Device> {
        return flow {
            // Returning early completes the flow empty without calling the locator at all.
            if (!opInterface.isBluetooth) return@flow

            val result = deviceLocator.tryToConnectToBluetoothDevice(
                remoteAddress = remoteAddress,
                ioInterface = opInterface
            )

            // A failure is only logged as a warning and never rethrown, so collectors just see the
            // flow end without a device.
            result
                .exceptionOrNull()
                ?.let {
                    logger.w(it) { "Failed to connect to device due to: ${it.message}" }
                }

            result
                .getOrNull()
                ?.let { emit(it) }
        }
    }

    /**
     * Declared as a member extension so it can use this service's logger; the label only tags the
     * message and lists pass through unchanged.
     */
    fun Flow<List<DeviceAndTime>>.logOnEach(ioInterface: String): Flow<List<DeviceAndTime>> {
        return this.onEach { list ->
            logger.d {
                "Received new list from $ioInterface: ${list.map { it.device }}"
            }
        }
    }
}
