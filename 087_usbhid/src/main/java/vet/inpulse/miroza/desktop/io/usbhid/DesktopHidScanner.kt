/*
 * Lists the attached USB HID devices when asked and turns each one the caller's predicate accepts
 * into a partial scan result that carries an operator for that device. The services are built with
 * automatic start, scanning and shutdown turned off, so devices are listed only when the flow from
 * findDeviceCandidates is collected. Listing runs on the injected dispatcher, and results are
 * emitted in the collector's context. Nothing in this class emits to the events flow.
 */
package vet.inpulse.miroza.desktop.io.usbhid

import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.withContext
import org.hid4java.HidManager
import org.hid4java.HidServicesSpecification
import org.hid4java.ScanMode
import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.InterfaceScanner
import vet.inpulse.miroza.core.locator.InterfaceScannerEvent
import vet.inpulse.miroza.core.locator.ScanResult
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

class DesktopHidScanner(
    val hidEnumerateDispatcher: CoroutineDispatcher = Dispatchers.Default,
) : InterfaceScanner {

    private val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    private val _events = MutableSharedFlow<InterfaceScannerEvent>()
    override val events: SharedFlow<InterfaceScannerEvent> = _events

    /**
     * With auto start, scan mode and auto shutdown all off, the library does no background polling
     * and does not stop its services on its own.
     */
    private val hidServicesSpecification: HidServicesSpecification = HidServicesSpecification().apply {
        isAutoStart = false
        setScanMode(ScanMode.NO_SCAN)
        isAutoShutdown = false
    }

    override val transport: IOOperator.Interface = IOOperator.Interface.USB_HID
    private val services = HidManager.getHidServices(hidServicesSpecification)

    override fun findDeviceCandidates(validate: (DeviceInterfaceInfo) -> Boolean): Flow<ScanResult> = flow {
        // Only the device listing moves to hidEnumerateDispatcher. The emit calls run after
        // withContext returns, which keeps them in the collector's context as the flow rules
        // require.
        withContext(hidEnumerateDispatcher) { services.attachedHidDevices }.forEach { d ->
            val item = DeviceInterfaceInfo.Usb(d.vendorId, d.productId, setOf())
            logger.v { "Found candidate: $item" }
            // Rejected devices are logged but produce no result, and no operator is created for
            // them.
            if (validate(item))
                emit(ScanResult.Partial(DesktopUsbHidOperator(d), item))
        }
    }
}
