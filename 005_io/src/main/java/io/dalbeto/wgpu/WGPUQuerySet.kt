/*
 * Wraps a native address as a typed query-set handle.
 */
package io.dalbeto.wgpu

import ffi.JvmNativeAddress

@JvmInline
public value class WGPUQuerySet(val handler: JvmNativeAddress)
