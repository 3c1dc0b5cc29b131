/*
 * Adapts the four DiscoveryListener events to function values given at construction, so a listener
 * can be built from lambdas. Each override forwards its arguments unchanged to the matching
 * callback, and the class holds no state of its own.
 */
package vet.inpulse.miroza.desktop.io.bluetoothNative

import javax.bluetooth.DeviceClass
import javax.bluetooth.DiscoveryListener
import javax.bluetooth.RemoteDevice
import javax.bluetooth.ServiceRecord

/** [DiscoveryListener] implementation with provided callback implementations. */
public class CallbackDiscoveryListener(
    private val deviceDiscovered: (btDevice: RemoteDevice, cod: DeviceClass) -> Unit,
    private val servicesDiscovered: (transID: Int, servRecord: Array<ServiceRecord?>?) -> Unit,
    private val serviceSearchCompleted: (transID: Int, respCode: Int) -> Unit,
    private val inquiryCompleted: (discType: Int) -> Unit,
) : DiscoveryListener {
    override fun deviceDiscovered(btDevice: RemoteDevice, cod: DeviceClass) =
        deviceDiscovered.invoke(btDevice, cod)

    /**
     * The record array and its entries stay nullable when handed over, so this callback must cope
     * with null.
     */
    override fun servicesDiscovered(transID: Int, servRecord: Array<ServiceRecord?>?) =
        servicesDiscovered.invoke(transID, servRecord)

    override fun serviceSearchCompleted(transID: Int, respCode: Int) =
        serviceSearchCompleted.invoke(transID, respCode)

    override fun inquiryCompleted(discType: Int) =
        inquiryCompleted.invoke(discType)
}
