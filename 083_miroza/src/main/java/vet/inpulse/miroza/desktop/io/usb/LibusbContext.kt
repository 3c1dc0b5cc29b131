package vet.inpulse.miroza.desktop.io.usb

import org.usb4java.Context
import org.usb4java.LibUsb

/** A wrapper class used internally ([LibusbScanner]) by the USB connection mechanism to keep a reference to the native USB(libusb) context. */
data class LibusbContext(val context: Context = Context()) {
    companion object {
        fun create() = LibusbContext()
    }

    init {
        // The native context is initialised as soon as the wrapper is built, so a LibusbContext
        // that exists always holds an initialised libusb context. A failure throws
        // IllegalArgumentException.
        val error = LibUsb.init(context)
        require(error == LibUsb.SUCCESS) { "Failed to initialize Libusb Context" }
    }
}
