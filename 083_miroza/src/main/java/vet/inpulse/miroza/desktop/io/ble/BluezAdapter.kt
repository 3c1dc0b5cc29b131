/*
 * Keeps a D-Bus connection together with a BlueZ Adapter1 proxy and that adapter's object path.
 */
package vet.inpulse.miroza.desktop.io.ble

import org.bluez.Adapter1
import org.freedesktop.dbus.connections.impl.DBusConnection

data class BluezAdapter(
    val connection: DBusConnection,
    val adapter: Adapter1,
    val adapterPath: String,
)
