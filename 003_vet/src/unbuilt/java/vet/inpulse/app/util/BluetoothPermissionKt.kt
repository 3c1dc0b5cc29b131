@file:JvmName("BluetoothPermissionKt")

package vet.inpulse.app.util

import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf

/**
 * CompositionLocal giving common code access to Bluetooth availability and permissions;
 * defaults to a no-op implementation.
 */
val LocalBluetoothPermission: ProvidableCompositionLocal<BluetoothPermission> =
    staticCompositionLocalOf<BluetoothPermission> { NoopBluetoothPermission }
