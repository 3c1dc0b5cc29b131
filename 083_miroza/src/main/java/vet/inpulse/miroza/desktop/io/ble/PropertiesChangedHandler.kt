/*
 * Wraps a Kotlin lambda as a dbus-java PropertiesChanged signal handler and passes each signal to
 * it unchanged, null included.
 */
package vet.inpulse.miroza.desktop.io.ble

import org.freedesktop.dbus.handlers.AbstractPropertiesChangedHandler
import org.freedesktop.dbus.interfaces.Properties

class PropertiesChangedHandler(val onChanged: (Properties.PropertiesChanged?) -> Unit) :
    AbstractPropertiesChangedHandler() {
    override fun handle(signal: Properties.PropertiesChanged?) {
        onChanged(signal)
    }
}
