/*
 * Wraps a native address in a distinct type for texture views.
 */
package io.dalbeto.wgpu

import ffi.JvmNativeAddress

/**
 * Inline, so usually passed as the bare address, unboxed.
 */
@JvmInline
public value class WGPUTextureView(val handler: JvmNativeAddress)
