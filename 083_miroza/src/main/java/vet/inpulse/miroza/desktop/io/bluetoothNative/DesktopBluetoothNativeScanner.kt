/*
 * Discovers Bluetooth Classic devices through the javax.bluetooth API and builds a
 * DesktopBluetoothNativeOperator for a device, pointed at a btspp connection URL.
 * getAndValidateAdapter checks the OS and the local radio, and reports issues on _detectedIssues.
 * inquiryRemoteDevices turns the callback-based inquiry into a Flow. getIOOperator picks the
 * RFCOMM channel in a fixed order: the MAC-derived device types, then the friendly name, then SPP
 * service discovery, then the knownRfcommPorts cache, and finally probing channels one by one.
 * knownRfcommPorts is the only state kept between calls, and only a successful probe writes to it.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

import java.lang.reflect.Constructor
import java.util.concurrent.atomic.AtomicBoolean
import javax.bluetooth.BluetoothStateException
import javax.bluetooth.DeviceClass
import javax.bluetooth.DiscoveryAgent
import javax.bluetooth.DiscoveryListener
import javax.bluetooth.LocalDevice
import javax.bluetooth.RemoteDevice
import javax.bluetooth.ServiceRecord
import javax.bluetooth.UUID
import kotlin.time.measureTimedValue
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.flowOn
import kotlinx.coroutines.suspendCancellableCoroutine
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.bt_macs.DeviceBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.StaticEspressifBtMacPatternProvider
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.InterfaceScannerEvent
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.models.fromString
import vet.inpulse.miroza.core.locator.negateIf

@OptIn(ExperimentalUuidApi::class)
class DesktopBluetoothNativeScanner(
    espressifBtMacPatternProvider: EspressifBtMacPatternProvider = StaticEspressifBtMacPatternProvider
) : BluetoothScanner<
        LocalDevice,
        RemoteDevice,
        >() {

    /**
     * Maps a remote MAC to the device types it may belong to, using the Espressif pattern provider
     * passed to the constructor.
     */
    private val deviceBtMacPatterProvider =
        DeviceBtMacPatternProvider(espressifBtMacPatternProvider)
    override val transport = IOOperator.Interface.BLUETOOTH_NATIVE

    /**
     * Holds the RFCOMM channel per remote address, written only after a probe open succeeds in
     * getIOOperator; later calls for that address reuse it without probing.
     */
    private val knownRfcommPorts = mutableMapOf<RemoteAddress, Int>()

    /**
     * Reflection reaches RemoteDevice's declared String constructor, so a RemoteDevice can be
     * built from an address without running an inquiry; being lazy, the lookup runs on first use
     * only.
     */
    @Suppress("UNCHECKED_CAST")
    private val remoteDeviceConstructor: Constructor<RemoteDevice> by lazy {
        RemoteDevice::class.java
            .getDeclaredConstructor(String::class.java)
            .apply {
                // Lets newInstance call the constructor even when it is not public.
                isAccessible = true
            } as Constructor<RemoteDevice>
    }

    /**
     * Adapts DiscoveryListener to lambdas; every callback not supplied defaults to a no-op, so
     * callers pass only the events they handle.
     */
    private fun discoveryListener(
        deviceDiscovered: (RemoteDevice?, DeviceClass?) -> Unit = { _, _ -> },
        servicesDiscovered: (transitionID: Int, Array<ServiceRecord>?) -> Unit = { _, _ -> },
        serviceSearchCompleted: (transitionID: Int, respCode: Int) -> Unit = { _, _ -> },
        inquiryCompleted: (discType: Int) -> Unit = {}
    ) = object : DiscoveryListener {
        override fun deviceDiscovered(btDevice: RemoteDevice?, cod: DeviceClass?) =
            deviceDiscovered.invoke(btDevice, cod)

        override fun servicesDiscovered(transID: Int, servRecord: Array<ServiceRecord>?) =
            servicesDiscovered.invoke(transID, servRecord)

        override fun serviceSearchCompleted(transID: Int, respCode: Int) =
            serviceSearchCompleted.invoke(transID, respCode)

        override fun inquiryCompleted(discType: Int) =
            inquiryCompleted.invoke(discType)
    }

    /**
     * Returns the connection URL of the SPP service if found, otherwise null.
     */
    private suspend fun discoverSppConnectionUrlOrNull(
        adapter: LocalDevice,
        remoteDevice: RemoteDevice
    ): String? = suspendCancellableCoroutine { continuation ->
        val hasResumed = AtomicBoolean(false)
        // servicesDiscovered and serviceSearchCompleted can both fire for one search, and resuming
        // a continuation twice throws; hasResumed.compareAndSet lets only the first result
        // through.
        val serviceListener = discoveryListener(
            servicesDiscovered = { _, servRecord ->
                logger.v {
                    "Services discovered for ${remoteDevice.bluetoothAddress}: ${servRecord?.size}"
                }
                servRecord?.firstOrNull()?.let { record ->
                    val url = record.getConnectionURL(ServiceRecord.NOAUTHENTICATE_NOENCRYPT, false)
                    logger.v {
                        "SPP connection URL found: $url"
                    }
                    if (hasResumed.compareAndSet(false, true))
                        continuation.resume(url, null)
                    // Leaves the lambda so the null resume below is skipped once a record has
                    // produced a URL.
                    return@discoveryListener
                }
                if (hasResumed.compareAndSet(false, true))
                    continuation.resume(null) { }
            },
            serviceSearchCompleted = { _, _ ->
                logger.v {
                    "Service search completed for ${remoteDevice.bluetoothAddress}"
                }
                if (hasResumed.compareAndSet(false, true))
                    continuation.resume(null, null)
            }
        )
        // searchServices returns a transaction id, kept so cancellation can stop this exact
        // search; the null attribute set requests only default attributes, filtered by
        // SPP_BT_UUID.
        val transaction = adapter.discoveryAgent.searchServices(
            null,
            arrayOf(SPP_BT_UUID),
            remoteDevice,
            serviceListener
        )
        logger.d {
            "Started SPP service discovery for ${remoteDevice.bluetoothAddress}"
        }
        // If the awaiting coroutine is cancelled before a result arrives, the native search is
        // cancelled by its transaction id.
        continuation.invokeOnCancellation {
            logger.d {
                "SPP service discovery cancelled"
            }
            adapter.discoveryAgent.cancelServiceSearch(transaction)
        }
    }

    override suspend fun getAndValidateAdapter(): LocalDevice? {
        // On macOS it reports NotAvailableForThisOS and returns null before touching the native
        // stack.
        if (NativePlatform.current == KotlinPlatform.Desktop.Mac) {
            _detectedIssues.emit(
                InterfaceScannerEvent.NotAvailableForThisOS(transport)
            )
            return null
        }
        // AdapterNotFound is emitted on every call, passed through negateIf with whether an
        // adapter was found, so listeners get the state each time.
        val adapter = getAdapterOrNull().also { device ->
            _detectedIssues.emit(
                InterfaceScannerEvent.AdapterNotFound(transport).negateIf { device != null }
            )
        }
        adapter ?: return null

        //Check if the adapter is powered on
        return when (LocalDevice.isPowerOn()) {
            true -> {
                logger.d {
                    "Local bt radio adapter is turned on"
                }
                //Emit the state to dismiss warnings
                _detectedIssues.emit(
                    InterfaceScannerEvent.AdapterTurnedOff(transport).not()
                )
                adapter
            }
            else -> {
                logger.d {
                    "Local bt radio adapter is turned off"
                }
                _detectedIssues.emit(
                    (InterfaceScannerEvent.AdapterTurnedOff(transport))
                )
                null
            }
        }
    }

    /**
     * Only BluetoothStateException from getLocalDevice becomes null; other exceptions propagate.
     */
    private fun getAdapterOrNull() = try {
        LocalDevice.getLocalDevice()
    } catch (ex: BluetoothStateException) {
        null
    }

    /**
     * Each discovered non-null device is offered with trySend and inquiryCompleted closes the
     * channel, ending the flow; the whole producer runs on Dispatchers.IO.
     */
    override fun inquiryRemoteDevices(adapter: LocalDevice): Flow<RemoteDevice> =
        callbackFlow {
            val listener = discoveryListener(
                deviceDiscovered = { device, _ ->
                    device?.let { trySend(it) }
                },
                inquiryCompleted = {
                    close()
                }
            )
            // startInquiry returns at once with GIAC (general inquiry); results arrive on the
            // listener.
            adapter.discoveryAgent.startInquiry(DiscoveryAgent.GIAC, listener)
            // Runs when the flow closes, whether through inquiryCompleted or because the collector
            // cancelled, so an inquiry still running gets cancelled.
            awaitClose {
                adapter.discoveryAgent.cancelInquiry(listener)
            }
        }
            .flowOn(Dispatchers.IO)

    /**
     * friendlyName is left null, so building this info sends no remote name request.
     */
    override fun RemoteDevice.getDeviceInterfaceInfo() =
        DeviceInterfaceInfo.Bluetooth(
            remoteAddress = RemoteAddress.fromNonSeparatedMac(bluetoothAddress), friendlyName = null
        )

    override suspend fun getIOOperator(adapter: LocalDevice, remoteDevice: RemoteDevice):
            IOOperator? {
        (
                logger.v {
                    "starting to get io operator for ${remoteDevice.remoteAddress}"
                })
        val address = remoteDevice.remoteAddress
        val mac = remoteDevice.bluetoothAddress
        // getRfcommPort yields only 1 or 5, so this set is {1}, {5} or {1, 5}.
        val allPossiblePorts =
            deviceBtMacPatterProvider.getPossibleDeviceTypesFromBluetoothMac(address)
                .map { it.getRfcommPort() }
                .toSet()
        // Example: if the MAC matches only INCARDIO patterns, the set is {1} and channel 1 is used
        // without asking for the remote name; otherwise the name decides.
        val deducedPort = when {
            allPossiblePorts.size == 1 -> allPossiblePorts.first()
            else -> {
                // Times the remote name request so the log below shows how long it took.
                val (friendlyName, timeToGetFriendlyName) = measureTimedValue {
                    remoteDevice.friendlyNameOrNull()
                }
                logger.v {
                    "Trying to build the IO operator for ${address} - ${friendlyName}. " +
                            "Possible ports: $allPossiblePorts.  " +
                            "PreKnown: ${knownRfcommPorts[address]}. " +
                            "Took ${timeToGetFriendlyName}"
                }
                when {
                    // Matches are case-insensitive substrings, so a name like "Incardio-02" gives
                    // 1; a null or unmatched name gives null and falls through to service
                    // discovery.
                    friendlyName == null -> null
                    friendlyName.contains("INMONITOR", ignoreCase = true) -> 5
                    friendlyName.contains("BPSCAN", ignoreCase = true) -> 5
                    friendlyName.contains("INCARDIO", ignoreCase = true) -> 1
                    else -> null

                }
            }
        }
        // A deduced channel returns an operator at once, without opening it or writing the cache.
        deducedPort?.let { port ->
            val connectionUri = mac.getConnectionUri(port)
            logger.v {
                "get connection URI from deduced port: $connectionUri"
            }
            return DesktopBluetoothNativeOperator(connectionUri)
        }
        logger.v {
            "RFCOMM port could not be deduced. Trying to use service discovery for ($address)"
        }
        // Suspends until the first SPP record or the end of the search; a found URL is used as it
        // stands.
        discoverSppConnectionUrlOrNull(adapter, remoteDevice)?.let {
            return DesktopBluetoothNativeOperator(it)
        }
        logger.v {
            "Failed to discover URI using service discovery for ${address})"
        }
        //We cant know which type of device it is. Trying it one by one
        val knownPort = knownRfcommPorts[address]
        // A cached channel skips probing entirely.
        if (knownPort == null) {
            // guessRfcommPort defaults to 5 when it gives null; the second candidate is the first
            // possible channel that differs. Example: guess 5 with {1, 5} tries 5, then 1.
            val firstPort = address.guessRfcommPort() ?: 5
            val possiblePorts = listOf(
                firstPort,
                allPossiblePorts.first { it != firstPort },
            )
            possiblePorts.forEach { port ->
                val uri = mac.getConnectionUri(port)
                val operator = DesktopBluetoothNativeOperator(uri)
                // An exception from open is logged and the next candidate channel is tried.
                try {
                    logger.v {
                        "Testing the URI $uri to check if device responds"
                    }
                    // use closes the probe operator after open(), whose Boolean result decides
                    // success; a fresh operator is therefore returned below.
                    val isOperational = operator.use {
                        it.open()
                    }
                    if (isOperational){
                        // The only place the cache is written.
                        knownRfcommPorts[address] = port
                        return DesktopBluetoothNativeOperator(uri)
                    }
                } catch (ex: Exception) {
                    //Try the next port
                    logger.v {
                        "Failed to test device $address with port $port: ${ex.message}"
                    }
                }
            }
            logger.d {
                "Both ports could not be used to connect to device $mac. Using the default URI. " +
                        "This should never enter here..."
            }
        } else {
            logger.v {
                "The rfcomm port for this device (${address}) is already known: $knownPort"
            }
            return DesktopBluetoothNativeOperator(
                mac.getConnectionUri(knownPort)
            )
        }
        // When no probe succeeded, channel 5 is returned without being cached, so the next call
        // probes again.
        return DesktopBluetoothNativeOperator(
            mac.getConnectionUri(5)
        )
    }

    private fun RemoteDevice.friendlyNameOrNull() =
        try {
            // false lets the stack answer from a cached name instead of always asking the device;
            // any exception becomes null.
            getFriendlyName(false)
        } catch (ex: Exception) {
            logger.v {
                "Failed to get friendly name for device ${bluetoothAddress}"
            }
            null
        }


    /**
     * Validates the adapter first, then builds a RemoteDevice by reflection; a reflection failure
     * is logged and returns null from this function straight from inside the argument.
     */
    override suspend fun getIOOperator(remoteAddress: RemoteAddress): IOOperator? {
        val adapter = getAndValidateAdapter() ?: return null
        return getIOOperator(
            adapter,
            try {
                remoteAddress.toRemoteDevice()
            } catch (ex: Exception) {
                logger.e(ex) {
                    "Failed to build RemoteDevice using $this (by reflection)"
                }
                return null
            }
        )
    }

    /**
     * The address is passed in its non-separated form, matching what bluetoothAddress returns.
     */
    private fun RemoteAddress.toRemoteDevice(): RemoteDevice =
        remoteDeviceConstructor.newInstance(toNonSeparatedString())

    /**
     * INCARDIO maps to 1 and every other type to 5, the same channels the friendly-name checks
     * use.
     */
    private fun DeviceType.getRfcommPort(): Int =
        when (this) {
            DeviceType.INCARDIO -> 1
            else -> 5
        }

    private fun String.getConnectionUri(port: Int): String =
        "btspp://${this}:${port};authenticate=false;encrypt=false;master=false"



    /**
     * bluetoothAddress has no separators, hence fromNonSeparatedMac.
     */
    private val RemoteDevice.remoteAddress: RemoteAddress
        get() = RemoteAddress.fromNonSeparatedMac(this.bluetoothAddress)

    @OptIn(ExperimentalUuidApi::class)
    companion object {
        private val SPP_UUID = Uuid.fromString("00001101-0000-1000-8000-00805F9B34FB")

        //Not the same as above
        private val SPP_BT_UUID = UUID("1101", true)
    }
}
