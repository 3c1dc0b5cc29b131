/*
 * JNA mirror of the Linux L2CAP socket address; FieldOrder fixes the native field layout, and
 * l2_bdaddr holds the six-byte device address.
 */
package vet.inpulse.miroza.desktop.io.ble

import com.sun.jna.Structure
import kotlin.jvm.JvmField

@Structure.FieldOrder("l2_family", "l2_psm", "l2_bdaddr", "l2_cid", "l2_bdaddr_type")
class sockaddr_l2 : Structure() {
    @JvmField var l2_family: Short = 0
    @JvmField var l2_psm: Short = 0
    @JvmField var l2_bdaddr = ByteArray(6)
    @JvmField var l2_cid: Short = 0
    @JvmField var l2_bdaddr_type = 0.toByte()
}
