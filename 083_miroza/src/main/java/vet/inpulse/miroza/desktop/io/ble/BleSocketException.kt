/*
 * IOException subtype whose only state is the message it passes to IOException.
 */
package vet.inpulse.miroza.desktop.io.ble

import java.io.IOException

class BleSocketException(message: String) : IOException(message)
