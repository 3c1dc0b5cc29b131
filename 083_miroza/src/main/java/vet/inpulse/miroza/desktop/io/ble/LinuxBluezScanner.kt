package vet.inpulse.miroza.desktop.io.ble

import com.github.hypfvieh.DbusHelper
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.trySendBlocking
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import org.bluez.Adapter1
import org.bluez.Device1
import org.freedesktop.dbus.connections.impl.DBusConnectionBuilder
import org.freedesktop.dbus.interfaces.Properties
import org.freedesktop.dbus.types.Variant
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.BluetoothTransport
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress

class LinuxBluezScanner : BluetoothScanner<BluezAdapter, DeviceInterfaceInfo.Bluetooth>() {

    companion object {
        const val BLUEZ_SERVICE = "org.bluez"

        // com.github.hypfvieh.DbusHelper.findNodes() requires a D-Bus object path, so the default BlueZ path is used.
        const val BLUEZ_ADAPTER_PATH = "/org/bluez"

        // BlueZ property keys.
        const val BLUEZ_POWERED = "Powered"
        const val BLUEZ_POWER_STATE = "PowerState"
        const val BLUEZ_TRANSPORT = "Transport"
    }

    /**
     * The duration to scan for devices. Defaults to 15 seconds.
     */
    var scanDuration: Duration = 15.toDuration(DurationUnit.SECONDS)

    /**
     * @see [BluezDiscoveryFilter]
     */
    var discoveryFilter: BluezDiscoveryFilter = BluezDiscoveryFilter.Auto

    // Public API
    override val transport: IOOperator.Interface = IOOperator.Interface.BLUETOOTH_NATIVE

    /**
     * Gets the Bluetooth adapter handle for this system. If there are multiple adapters, we will select the first one we find.
     */
    override suspend fun getAndValidateAdapter(): BluezAdapter? {
        try {
            logger.t { "Connecting to System D-Bus..." }
            // A private, non-shared system-bus connection is opened per adapter lookup; every
            // early return below closes it, and on success ownership passes to the returned
            // BluezAdapter until releaseAdapter.
            val con = DBusConnectionBuilder.forSystemBus()
                .receivingThreadConfig()
                .withSignalThreadCount(4)
                .withMethodCallThreadCount(2)
                .connectionConfig()
                .withShared(false) // Make sure we have a fresh connection. So we can safely close it. doesn't reuse/close like shared connections would.
                .build()
            logger.t { "Connected to System D-Bus. Search for Bluetooth adapters..." }

            // List all available Bluetooth adapters. e.g: hci0, hci1, etc.
            // Remember:/org/bluez/hci0
            val adapters = DbusHelper.findNodes(con, BLUEZ_ADAPTER_PATH).also {
                // With no adapter nodes the connection is closed here, since no BluezAdapter will
                // exist to release it.
                if (it.isEmpty()) {
                    logger.d { "No adapters found." }
                    con.close()
                    return null
                }
            }

            // findNodes returns child node names such as "hci0", so the full object path is
            // rebuilt; only the first adapter is used.
            val adapterPath = "$BLUEZ_ADAPTER_PATH/${adapters.first()}"
            logger.i { "Found adapter on path: $adapterPath" }

            // Check if the adapter is powered on and if not turned it on
            logger.t { "List all adapter properties..." }
            val adapterProperties =
                con.getRemoteObject(BLUEZ_SERVICE, adapterPath, Properties::class.java)
            val all = adapterProperties.GetAll(Adapter1::class.qualifiedName)
            logger.t { "Properties: $all" }

            logger.t { "Check if adapter needs to be turned on..." }
            // A missing or non-string PowerState, or a value BluezPowerState can't map, gives null
            // and scanning is attempted anyway.
            when ((all[BLUEZ_POWER_STATE]?.value as? String)?.let { BluezPowerState.fromValue(it) }) {
                null -> {
                    logger.t { "Couldn't parse PowerState. Try to scan anyways..." }
                }

                BluezPowerState.On -> {
                    logger.t { "Adapter is already ON" }
                }

                BluezPowerState.OffBlocked -> {
                    logger.w { "Adapter is FORCED OFF. User must turn it on manually." }
                    // The connection is closed before returning null because the caller gets no
                    // handle to release.
                    con.close()
                    return null
                }
                BluezPowerState.Off -> {
                    // TODO: Check hardware switch "rfkill list bluetooth" on Linux desktop?
                    logger.t { "Adapter is Off. Turn it on." }
                    // Powering on is requested through the Properties interface; the result isn't
                    // checked before the adapter proxy is returned.
                    adapterProperties.Set(Adapter1::class.qualifiedName, BLUEZ_POWERED, Variant<Boolean>(true))
                }
            }

            val adapter = con.getRemoteObject(BLUEZ_SERVICE, adapterPath, Adapter1::class.java)
            return BluezAdapter(con, adapter, adapterPath)
        } catch (t: Throwable) {
            // Any failure, including D-Bus errors, yields null; a connection opened before the
            // failure is not closed here.
            logger.e(t) { "Failed to setup adapter." }
            return null
        }
    }

    /**
     * Closes the D-Bus connection being kept for this adapter.
     */
    override suspend fun releaseAdapter(adapter: BluezAdapter) {
        logger.t { "Closing System D-Bus connection..." }
        adapter.connection.close()
    }

    override suspend fun getIOOperator(remoteAddress: RemoteAddress): IOOperator? {
        // Both overloads build the operator with the fixed value 18 regardless of adapter or
        // device.
        return LinuxBleL2CapCocOperator(remoteAddress, 18)
    }

    override suspend fun getIOOperator(
        adapter: BluezAdapter, remoteDevice: DeviceInterfaceInfo.Bluetooth
    ): IOOperator? {
        return LinuxBleL2CapCocOperator(remoteDevice.remoteAddress, 18)
    }

    override fun DeviceInterfaceInfo.Bluetooth.getDeviceInterfaceInfo() = this

    /**
     * Starts discovery on the adapter and emits the LE devices whose Device1 properties change,
     * until [scanDuration] has elapsed or the flow is cancelled.
     */
    override fun inquiryRemoteDevices(adapter: BluezAdapter): Flow<DeviceInterfaceInfo.Bluetooth> {
        return callbackFlow {
            val adapterProxy = adapter.adapter
            // The channel is captured so the D-Bus signal thread can send into it outside the
            // flow's coroutine.
            val channel = this.channel

            val haha = PropertiesChangedHandler { changed ->
                if (changed == null) return@PropertiesChangedHandler
                val interfaceName = changed.interfaceName
                val path = changed.path

                // Other objects (e.g. the adapter itself, GATT services or characteristics) emit PropertiesChanged too.
                // Device objects live under "<adapterPath>/dev_XX_XX_XX_XX_XX_XX".
                if (!path.startsWith("${adapter.adapterPath}/dev_")) {
                    return@PropertiesChangedHandler
                }

                // Only signals from the Device1 interface are handled.
                if (interfaceName != Device1::class.qualifiedName) {
                    return@PropertiesChangedHandler
                }

                val device = adapter.connection.getRemoteObject(
                    BLUEZ_SERVICE, path, Properties::class.java
                )

                // All Device1 properties are fetched on every change signal, so one device can be
                // emitted many times per scan; duplicates reach the collector.
                val deviceProperties = device.GetAll(Device1::class.qualifiedName)

                var friendlyName = deviceProperties["Name"]?.value as? String

                val advertisingFlags = deviceProperties["AdvertisingFlags"]

                // The MAC comes from the object path, e.g. "/org/bluez/hci0/dev_AA_BB_CC_DD_EE_FF"
                // gives "AA:BB:CC:DD:EE:FF".
                val deviceMac = path.substringAfter("${adapter.adapterPath}/dev_").replace("_", ":")
                val mac = RemoteAddress(deviceMac)
                // Devices that advertise flags are treated as LE, the rest as classic.
                val transport = advertisingFlags?.let {
                    BluetoothTransport.LE
                } ?: BluetoothTransport.BR_EDR

                val interfaceInfo = DeviceInterfaceInfo.Bluetooth(
                    remoteAddress = mac, friendlyName = friendlyName, transport = transport
                )

                if (transport == BluetoothTransport.BR_EDR) {
                    logger.w { "this scanner can't handle bt classic for now. $interfaceInfo" }
                    return@PropertiesChangedHandler
                }

                // trySendBlocking blocks the signal thread while the buffer is full, and its
                // failure after close is ignored.
                channel.trySendBlocking(interfaceInfo)
            }
            // The handler is registered before StartDiscovery so signals from the first discovered
            // devices aren't missed.
            adapter.connection.addSigHandler(haha.implementationClass, haha)

            // We always set the discovery filter before starting the discovery.
            val filter = discoveryFilter
            logger.d { "Setting discovery filter: $filter" }
            // The filter must be set before StartDiscovery for BlueZ to apply it to this discovery
            // session.
            adapterProxy.SetDiscoveryFilter(mapOf(BLUEZ_TRANSPORT to Variant(filter.value)))

            val duration = scanDuration
            logger.d { "StartDiscovery(). Scanning for $duration" }
            // TODO: Check if the device is already connected at the link-layer level.
            logger.w { "Devices that are already connected at the link-layer level might not show up during discovery. \nSince Linux kernel handles the link-layer connections, there might be a device still connected.\nWe need to implement a way to check if the device is connected at the link-layer level.".replace("\n", " ") }
            adapterProxy.StartDiscovery()

            // Autoclose a. when timeout is reached and b. when the flow in dispose (or uncaught error)
            launch {
                // Closing after the delay ends the flow normally, which runs awaitClose below.
                delay(duration)
                close()
            }

            awaitClose {
                logger.d { "StopDiscovery()" }
                // The signal handler is removed before stopping discovery so no late signals send
                // into the closed channel.
                adapter.connection.removeSigHandler(haha.implementationClass, haha)
                adapterProxy.StopDiscovery()
            }
        }
    }
}
