package vet.inpulse.miroza.desktop.io.ble

import com.sun.jna.Library
import com.sun.jna.Native

interface BluezBluetooth : Library {
    /*
      typedef struct {
        uint8 b[6];
      } __attribute__((packed)) bdaddr_t;

      int str2ba(const char *str, bdaddr_t *ba);
      int ba2str(const bdaddr_t *ba, char *str);
     */

    fun str2ba(address: String, ba: ByteArray): Int
    /**
     * ba takes the 6 bytes of bdaddr_t; address must have room for the text and its terminating
     * NUL.
     */
    fun ba2str(ba: ByteArray, address: ByteArray): Int

    companion object {
        const val AF_BLUETOOTH: Int = 31
        const val SOCK_SEQPACKET: Int = 5
        // L2CAP
        const val BTPROTO_L2CAP: Int = 0

        const val BDADDR_BREDR = 0x00
        const val BDADDR_LE_PUBLIC = 0x01
        const val BDADDR_LE_RANDOM = 0x02

        /**
         * Socket option level for the BT_* options below.
         */
        const val SOL_BLUETOOTH = 274

        const val BT_SNDMTU = 12
        const val BT_RCVMTU = 13
        const val BT_MODE = 15
        /**
         * Value for BT_MODE selecting LE credit-based flow control.
         */
        const val BT_MODE_LE_FLOWCTL = 3

        /**
         * Native.load maps the system library by name, so it must be installed at run time.
         */
        fun loadLibrary(): BluezBluetooth = Native.load("bluetooth", BluezBluetooth::class.java)
    }

}
