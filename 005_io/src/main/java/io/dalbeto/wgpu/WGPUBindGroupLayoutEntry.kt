/*
 * Maps the native WGPUBindGroupLayoutEntry struct onto off-heap memory, reading and writing each
 * field at a fixed byte offset through a wrapped native address. The companion builds the struct
 * layout and also holds offsets written as literals, which must agree with that layout. The
 * ByReference view's accessors use those offsets. Its nested binding-layout fields come back as
 * sliced views into the same memory. Allocation helpers size each entry at 112 bytes and let a
 * callback fill array elements in index order.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.C_INT
import ffi.C_LONG
import ffi.C_POINTER
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

/**
 *  Struct: WGPUBindGroupLayoutEntry
 */
public interface WGPUBindGroupLayoutEntry : CStructure {

  public var nextInChain: JvmNativeAddress?

  public var binding: UInt

  public var visibility: ULong

  public val buffer: WGPUBufferBindingLayout

  public val sampler: WGPUSamplerBindingLayout

  public val texture: WGPUTextureBindingLayout

  public val storageTexture: WGPUStorageTextureBindingLayout

  /**
   * A value class around the address, so wrapping one allocates no native memory; every property
   * read or write goes straight to the native bytes.
   */
  @JvmInline
  public value class ByReference(
    override val handler: JvmNativeAddress,
  ) : WGPUBindGroupLayoutEntry {
    override var nextInChain: JvmNativeAddress?
      get() = get(nextInChainLayout, nextInChainOffset)
      set(`value`) = set(nextInChainLayout, nextInChainOffset, value)

    override var binding: UInt
      get() = getUInt(bindingOffset)
      set(`value`) = set(bindingOffset, value)

    override var visibility: ULong
      get() = getULong(visibilityOffset)
      set(`value`) = set(visibilityOffset, value)

    /**
     * The slice length 24 is this nested struct's size, and writes through the returned view
     * change this entry's memory in place.
     */
    override val buffer: WGPUBufferBindingLayout
      get() = WGPUBufferBindingLayout(JvmNativeAddress(handler.handler.asSlice(bufferOffset, 24)))

    /**
     * The sampler takes 16 bytes from offset 48, ending exactly at textureOffset 64.
     */
    override val sampler: WGPUSamplerBindingLayout
      get() = WGPUSamplerBindingLayout(JvmNativeAddress(handler.handler.asSlice(samplerOffset, 16)))

    override val texture: WGPUTextureBindingLayout
      get() = WGPUTextureBindingLayout(JvmNativeAddress(handler.handler.asSlice(textureOffset, 24)))

    override val storageTexture: WGPUStorageTextureBindingLayout
      get() =
          WGPUStorageTextureBindingLayout(JvmNativeAddress(handler.handler.asSlice(storageTextureOffset,
              24)))
  }

  public companion object {
    internal val LAYOUT: StructLayout = run {
      // The 4-byte padding after binding aligns the 64-bit visibility field: pointer 0–8, binding
      // 8–12, pad 12–16, visibility 16–24, buffer 24–48, sampler 48–64, texture 64–88,
      // storageTexture 88–112.
      val layouts = arrayOf(
          C_POINTER.withName("nextInChain"),
          C_INT.withName("binding"),
          MemoryLayout.paddingLayout(4),
          C_LONG.withName("visibility"),
          WGPUBufferBindingLayout.LAYOUT.withName("buffer"),
          WGPUSamplerBindingLayout.LAYOUT.withName("sampler"),
          WGPUTextureBindingLayout.LAYOUT.withName("texture"),
          WGPUStorageTextureBindingLayout.LAYOUT.withName("storageTexture")
      )
      MemoryLayout.structLayout(*layouts).withName("WGPUBindGroupLayoutEntry") as StructLayout
    }

    public val nextInChainOffset: Long

    public val nextInChainLayout: ValueLayout

    public val bindingOffset: Long

    public val bindingLayout: ValueLayout

    public val visibilityOffset: Long

    public val visibilityLayout: ValueLayout

    public val bufferOffset: Long

    public val bufferLayout: StructLayout

    public val samplerOffset: Long

    public val samplerLayout: StructLayout

    public val textureOffset: Long

    public val textureLayout: StructLayout

    public val storageTextureOffset: Long

    public val storageTextureLayout: StructLayout

    /**
     * These offsets are literals rather than values read from LAYOUT. If a nested layout changes
     * size, these offsets, the slice lengths above and the 112 used for allocation must be changed
     * together.
     */
    init {
            nextInChainLayout = C_POINTER
            nextInChainOffset = 0
            bindingLayout = C_INT
            bindingOffset = 8
            visibilityLayout = C_LONG
            visibilityOffset = 16
            bufferLayout = WGPUBufferBindingLayout.LAYOUT
            bufferOffset = 24
            samplerLayout = WGPUSamplerBindingLayout.LAYOUT
            samplerOffset = 48
            textureLayout = WGPUTextureBindingLayout.LAYOUT
            textureOffset = 64
            storageTextureLayout = WGPUStorageTextureBindingLayout.LAYOUT
            storageTextureOffset = 88
        }

    public operator fun invoke(address: JvmNativeAddress): WGPUBindGroupLayoutEntry =
        ByReference(address)

    /**
     * 112 is storageTextureOffset 88 plus that struct's 24 bytes.
     */
    public fun allocate(allocator: MemoryAllocator): WGPUBindGroupLayoutEntry =
        WGPUBindGroupLayoutEntry(allocator.allocate(112))

    public fun allocateArray(
        allocator: MemoryAllocator,
        size: UInt,
        provider: (index: UInt, struct: WGPUBindGroupLayoutEntry) -> Unit,
    ): ArrayHolder<WGPUBindGroupLayoutEntry> {
        // One contiguous block holds every element; with size 0 the provider is never called.
        val address = allocator.allocate(112L * size.toLong())
        (0U until size).forEach {
          // Element i starts at i*112, so element 2 begins at byte 224. The slice has only an
          // offset and no length, so each view runs to the end of the whole block.
          val element = WGPUBindGroupLayoutEntry(JvmNativeAddress(address.handler.asSlice(it.toLong() * 112L)))
          provider(it, element)
        }
        // The holder keeps only the base address, not the per-element views built above.
        return ArrayHolder(address)
    }
  }
}
