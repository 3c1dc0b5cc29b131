/*
 * Gets the raw address of a JvmNativeAddress, or 0 when the address or its handler is null.
 */
package vet.inpulse.krafiks.wgpu

import ffi.JvmNativeAddress

internal fun JvmNativeAddress?.ptr(): Long = this?.handler?.address() ?: 0
