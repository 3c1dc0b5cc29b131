/*
 * Gives Kotlin typed access to a 48-byte native programmable-stage descriptor struct. The
 * interface declares the fields, and ByReference reads and writes each one at a fixed byte offset
 * from the native address it wraps. The companion object holds the struct layout, the offsets and
 * the factories. allocate reserves one struct, and allocateArray reserves a contiguous block and
 * passes each 48-byte slot to a callback before wrapping the block.
 */
package io.dalbeto.wgpu

import ffi.ArrayHolder
import ffi.CStructure
import ffi.C_LONG
import ffi.C_POINTER
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import java.lang.foreign.MemoryLayout
import java.lang.foreign.StructLayout
import java.lang.foreign.ValueLayout

public interface WGPUProgrammableStageDescriptor : CStructure {
    public var nextInChain: JvmNativeAddress?
    public var module: WGPUShaderModule?
    public val entryPoint: WGPUStringView
    public var constantCount: ULong
    public var constants: ArrayHolder<*>?
  @JvmInline


  value class ByReference  internal constructor (override val handler: JvmNativeAddress) : WGPUProgrammableStageDescriptor {

    override var nextInChain: JvmNativeAddress?
      get() {
        return this.get(nextInChainLayout, nextInChainOffset)
      }
      set(value) {
        this.set(nextInChainLayout, nextInChainOffset, value)
      }

    override var module: WGPUShaderModule?
      get() {
        return WGPUShaderModule(this.get(moduleLayout, moduleOffset))
      }
      set(value) {
        // A null module stores a null address, through value?.handler.
        this.set(moduleLayout, moduleOffset, value?.handler)
      }

    override val entryPoint: WGPUStringView
      get() {
        // entryPoint is a nested 16-byte struct, so it is read as a 16-byte slice starting at
        // offset 16 and is never stored as a pointer.
        return WGPUStringView(JvmNativeAddress(this.handler.handler.asSlice(entryPointOffset, 16L)))
      }


    override var constantCount: ULong
      get() {
        return this.getULong(constantCountOffset)
      }
      set(value) {
        this.set(constantCountOffset, value)
      }

    override var constants: ArrayHolder<*>?
      get() {
        // The stored address is always wrapped in a new ArrayHolder.
        return ArrayHolder<Any>(this.get(constantsLayout, constantsOffset))
      }
      set(value) {
        this.set(constantsLayout, constantsOffset, value?.handler)
      }

  }

  public companion object {
    internal val LAYOUT: StructLayout =
      MemoryLayout.structLayout(
        C_POINTER.withName("nextInChain"),
        C_POINTER.withName("module"),
        WGPUStringView.LAYOUT.withName("entryPoint"),
        C_LONG.withName("constantCount"),
        C_POINTER.withName("constants")
    ).withName("WGPUProgrammableStageDescriptor")

    public val nextInChainOffset: Long = 0L
    public val nextInChainLayout: ValueLayout = C_POINTER
    public val moduleOffset: Long = 8L
    public val moduleLayout: ValueLayout = C_POINTER
    public val entryPointOffset: Long = 16L
    public val entryPointLayout: StructLayout = WGPUStringView.LAYOUT
    /**
     * Offsets follow the layout: two 8-byte pointers take bytes 0 to 16, the 16-byte entryPoint
     * ends at 32, constantCount ends at 40, and constants ends at 48, which is the size passed to
     * allocate.
     */
    public val constantCountOffset: Long = 32L
    public val constantCountLayout: ValueLayout = C_LONG
    public val constantsOffset: Long = 40L
    public val constantsLayout: ValueLayout = C_POINTER
    /**
     * Only wraps the given address and allocates nothing.
     */
    public operator fun invoke(address: JvmNativeAddress): WGPUProgrammableStageDescriptor {
      return ByReference(address)
    }

    public fun allocate(allocator: MemoryAllocator): WGPUProgrammableStageDescriptor {
      return invoke(allocator.allocate(48L))
    }

    public  inline fun allocateArray(allocator: MemoryAllocator, size: UInt, provider: (UInt, WGPUProgrammableStageDescriptor) -> Unit): ArrayHolder<WGPUProgrammableStageDescriptor> {
      // For example, size 3 reserves 144 bytes, and slot 2 starts at byte 96.
      val address = allocator.allocate(48L * size.toLong())
      address.also {
        // each element occupies 48 bytes
        (0u until size).forEach { index ->
          provider(index, invoke(JvmNativeAddress(it.handler.asSlice(index.toLong() * 48L))))
        }
      }
      return ArrayHolder(address)
    }

  }

}
