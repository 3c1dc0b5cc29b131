/*
 * Lists USB devices through the libusb context and emits a partial scan result, wrapping a new
 * operator, for each device whose vendor and product IDs pass the caller's validator. The flow is
 * cold, so each collection fetches a fresh device list and frees it when done. Devices that are
 * rejected or whose descriptor can't be read are unreferenced, while matched devices keep their
 * reference for the emitted operator.
 */
package vet.inpulse.miroza.desktop.io.usb

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.flow

import org.usb4java.Device
import org.usb4java.DeviceDescriptor
import org.usb4java.DeviceList
import org.usb4java.LibUsb

import vet.inpulse.miroza.core.io.IOOperator
import vet.inpulse.miroza.core.locator.DeviceInterfaceInfo
import vet.inpulse.miroza.core.locator.InterfaceScanner
import vet.inpulse.miroza.core.locator.InterfaceScannerEvent
import vet.inpulse.miroza.core.locator.ScanResult
import vet.inpulse.miroza.core.log.mirozaLogModule
import vet.inpulse.shared.log.LoggerInterface

/** 在Desktop平台, [UsbDevice]被分为两个部分，其中，描述设备的部分使用[Device]表示，设备连接的部分使用[DeviceHandle]表示 */
class LibusbScanner(
    val context: LibusbContext
) : InterfaceScanner {
    val logger: LoggerInterface = mirozaLogModule.getLogger(this::class)

    override val transport: IOOperator.Interface = IOOperator.Interface.USB_NATIVE

    private val _events = MutableSharedFlow<InterfaceScannerEvent>()

    override val events: SharedFlow<InterfaceScannerEvent> = _events

    override fun findDeviceCandidates(
        validate: (DeviceInterfaceInfo) -> Boolean
    ): Flow<ScanResult> = flow<ScanResult> {
        val deviceList = DeviceList()
        var res = LibUsb.getDeviceList(context.context, deviceList)

        // A negative result is a libusb error code, and the flow then completes without emitting
        // anything.
        if(res<0) {
            logger.e { "Failed to get device list due to ${LibUsb.strError(res)}" }
            return@flow
        }

        try {
            for (d in deviceList) {
                val descriptor = DeviceDescriptor()
                res = LibUsb.getDeviceDescriptor(d, descriptor)
                if (res != LibUsb.SUCCESS) {
                    logger.w { "Failed to get device descriptor for device $d" }
                    LibUsb.unrefDevice(d)
                    continue
                }

                // Short IDs are sign-extended when widened, so masking keeps them in 0..65535; a
                // stored value of -1 becomes 65535.
                val vid = descriptor.idVendor().toInt() and 0xFFFF
                val pid = descriptor.idProduct().toInt() and 0xFFFF

                val info = DeviceInterfaceInfo.Usb(vid, pid, emptySet())

                if(validate(info)) {
                    val operator = LibusbOperator(d)
                    val scanResult = ScanResult.Partial(operator, info)
                    emit(scanResult)
                } else {
                    LibUsb.unrefDevice(d)
                }
            }
        } finally {
            // Passing false leaves device references untouched, so matched devices stay
            // referenced, and this runs even if collection is cancelled.
            LibUsb.freeDeviceList(deviceList, false)
        }
    }
}
