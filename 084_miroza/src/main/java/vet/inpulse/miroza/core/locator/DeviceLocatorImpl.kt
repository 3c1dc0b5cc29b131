/*
 * Finds devices by running the configured scanners over the requested transports and turning their
 * candidates into Device objects, and can also connect directly to one Bluetooth address.
 * locateDevices builds a single validator from the requested types, gives it to each matching
 * scanner, sends that scanner's results through ScanResultCollector, and merges the per-scanner
 * flows into one. The collector reuses this class's logger and MAC pattern provider, so both are
 * visible outside the class.
 */
package vet.inpulse.miroza.core.locator

import kotlin.Result
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.merge
import vet.inpulse.miroza.core.device.DeviceType
import vet.inpulse.miroza.core.device.types.Device
import vet.inpulse.miroza.core.device.types.bt_macs.DeviceBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.EspressifBtMacPatternProvider
import vet.inpulse.miroza.core.device.types.bt_macs.StaticEspressifBtMacPatternProvider
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.bluetooth.BluetoothScanner
import vet.inpulse.miroza.core.locator.bluetooth.RemoteAddress
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

class DeviceLocatorImpl(
    private val scanners: List<InterfaceScanner>,
    espressifBtMacPatternProvider: EspressifBtMacPatternProvider = StaticEspressifBtMacPatternProvider,
) : DeviceLocator {
    internal val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    val deviceBtMacPatternProvider =
        DeviceBtMacPatternProvider(espressifBtMacPatternProvider)

    /**
     * Each access builds a new merge of every scanner's event flow, so issues come from all
     * scanners whatever transport was requested.
     */
    private fun combineAllScannerIssues() =
        scanners.map { it.events }.merge().combineToDeviceLocatorEvents()

    override val detectedIssues get() = combineAllScannerIssues()

    // Decides whether a discovered interface may belong to one of the requested device types
    private fun getValidator(typesToLocate: Set<DeviceType>): (DeviceInterfaceInfo) -> Boolean = { info: DeviceInterfaceInfo ->
        when (info) {
            is DeviceInterfaceInfo.Usb -> {
                // With an empty type set, any() is false, so no USB candidate passes.
                typesToLocate.any { it.matchesVidPid(info.pid, info.vid) }
            }

            is DeviceInterfaceInfo.Serial -> {
              // Serial ports that lack either id are accepted, so working out what the device is
              // happens later, when it is built.
              if (info.vid != null && info.pid != null) {
                typesToLocate.any { type -> type.matchesVidPid(info.pid, info.vid) }
              }
              else {
                true
              }
            }

            is DeviceInterfaceInfo.Bluetooth -> {
                // A null friendly name counts as not a dongle, while a name such as "USB Dongle"
                // is rejected even if the MAC matches.
                val mightBeDongle = info.friendlyName?.contains("dongle", ignoreCase = true) ?: false
                val macMatches =
                    deviceBtMacPatternProvider.getPossibleDeviceTypesFromBluetoothMac(info.remoteAddress)
                        .intersect(
                            typesToLocate
                        )
                        .isNotEmpty()
                (macMatches && !mightBeDongle).also { valid -> logger.v { "macMatches: $macMatches, mightBeDongle: $mightBeDongle, valid: $valid" } }
            }

            is DeviceInterfaceInfo.Network -> {
                // Network candidates already carry a device type, so that type is checked directly
                // against the set.
                typesToLocate.contains(info.deviceInfo.deviceType)
            }

            // Virtual interfaces are accepted for any requested types.
            DeviceInterfaceInfo.Virtual -> true
        }
    }

    override fun locateDevices(
        transports: List<IOOperator.Interface>,
        deviceTypes: List<DeviceType>,
    ): Flow<Device> {
        val typesToLocate = deviceTypes.toSet()
        // One validator is shared by all the scanners in this call.
        val validator = getValidator(typesToLocate)
        // Scanners whose transport is not listed are skipped; if none remain, the merged flow
        // completes without emitting.
        val flows = scanners
            .filter { transports.contains(it.transport) }
            .map { scanner ->
                flow<Device> {
                    scanner.findDeviceCandidates(validator)
                        .collect(ScanResultCollector(this, this@DeviceLocatorImpl))
                }
                    .filter { it.deviceInfo.deviceType in deviceTypes }
            }
        return flows.merge()
    }

    override suspend fun tryToConnectToBluetoothDevice(
        remoteAddress: RemoteAddress,
        operatorInterface: IOOperator.Interface
    ): Result<Device> {
        // Uses the first Bluetooth scanner bound to the given transport.
        val scanner = scanners
            .filterIsInstance<BluetoothScanner<*, *>>()
            .find { it.transport == operatorInterface }
            ?: return Result.failure(IllegalStateException("Bluetooth Scanner not found for $operatorInterface"))

        val operator = scanner.getIOOperator(remoteAddress)
            ?: return Result.failure(IllegalStateException("BT Scanner's operator not found for remote address $remoteAddress"))

        // No friendly name is known here, so none is passed.
        val info = DeviceInterfaceInfo.Bluetooth(remoteAddress, null)

        // The validator is not applied on this path, so the dongle-name and MAC checks are
        // skipped.
        return tryToBuildDevice(operator, info, deviceBtMacPatternProvider)
    }
}
