/*
 * Wraps the wgpu C API behind Kotlin functions: requesting an adapter and a device through
 * callbacks, configuring a surface, reading adapter info, feature sets and surface capabilities,
 * and creating surfaces from an Android native window or a Metal layer. Each function opens its
 * own MemoryAllocator scope, builds the native structs in it, makes one native call and copies the
 * result into Kotlin values before the scope closes. The parameters imply a call order: create a
 * surface, pass it to wgpuGetAdapter as the compatible surface, get a device from that adapter,
 * query a format and alpha mode, then configure the surface. The file ends with UInt feature
 * identifier constants.
 */
package vet.inpulse.krafiks.wgpu

import ffi.ArrayHolder
import ffi.CString
import ffi.JvmNativeAddress
import ffi.MemoryAllocator
import ffi.MemoryBuffer

import io.dalbeto.wgpu.WGPUAdapter
import io.dalbeto.wgpu.WGPUAdapterInfo
import io.dalbeto.wgpu.WGPUDevice
import io.dalbeto.wgpu.WGPUDeviceDescriptor
import io.dalbeto.wgpu.WGPUInstance
import io.dalbeto.wgpu.WGPUPresentMode
import io.dalbeto.wgpu.WGPURequestAdapterCallback
import io.dalbeto.wgpu.WGPURequestAdapterCallbackInfo
import io.dalbeto.wgpu.WGPURequestAdapterOptions
import io.dalbeto.wgpu.WGPURequestAdapterStatus
import io.dalbeto.wgpu.WGPURequestDeviceCallback
import io.dalbeto.wgpu.WGPURequestDeviceCallbackInfo
import io.dalbeto.wgpu.WGPURequestDeviceStatus
import io.dalbeto.wgpu.WGPUSType
import io.dalbeto.wgpu.WGPUStatus
import io.dalbeto.wgpu.WGPUStringView
import io.dalbeto.wgpu.WGPUSupportedFeatures
import io.dalbeto.wgpu.WGPUSurface
import io.dalbeto.wgpu.WGPUSurfaceCapabilities
import io.dalbeto.wgpu.WGPUSurfaceConfiguration
import io.dalbeto.wgpu.WGPUSurfaceDescriptor
import io.dalbeto.wgpu.WGPUSurfaceSourceAndroidNativeWindow
import io.dalbeto.wgpu.WGPUSurfaceSourceMetalLayer
import io.dalbeto.wgpu.WGPUTextureUsage_RenderAttachment
import io.dalbeto.wgpu.wgpuAdapterGetFeatures
import io.dalbeto.wgpu.wgpuAdapterGetInfo
import io.dalbeto.wgpu.wgpuAdapterRequestDevice
import io.dalbeto.wgpu.wgpuDeviceGetFeatures
import io.dalbeto.wgpu.wgpuInstanceCreateSurface
import io.dalbeto.wgpu.wgpuInstanceRequestAdapter
import io.dalbeto.wgpu.wgpuSurfaceConfigure
import io.dalbeto.wgpu.wgpuSurfaceGetCapabilities

/**
 * Tries each backend in list order and returns the first adapter found. For [a, b], if a yields
 * null then b is tried. An empty list, or a list where every backend fails, ends in an error.
 */
internal fun wgpuGetAdapter(
    surface: WGPUSurface?,
    instance: WGPUInstance,
    backendTypes : List<UInt>
): WGPUAdapter {
    return backendTypes.firstNotNullOfOrNull { backendType ->
        wgpuGetAdapter(surface, instance, backendType)
    } ?: error("could not find adapter")
}

/**
 * Returns null instead of throwing, so the list overload above can move on to the next backend.
 */
internal fun wgpuGetAdapter(
    surface: WGPUSurface?,
    instance: WGPUInstance,
    backendType: UInt = 0u
): WGPUAdapter? {
    MemoryAllocator().use { scope ->

        val callbackInfo = WGPURequestAdapterCallbackInfo.allocate(scope)

        // Captured by the callback and read right after the request call, so an adapter is
        // returned only if the callback ran during wgpuInstanceRequestAdapter. Otherwise the
        // result is null.
        var fetchedAdapter : WGPUAdapter? = null

        val callback =
            WGPURequestAdapterCallback.allocate(scope) { status, adapter, message, userdata1, userdata2 ->
                if (status == WGPURequestAdapterStatus.Success) {
                    fetchedAdapter = adapter
                } else {
                    // A failure is only logged. The function then returns null.
                    println("Failed to get adapter for backendType=${backendType}. status=${status}, message=${message?.fromCString()}")
                }
            }
        callbackInfo.callback = callback
        // userdata2 holds a scope-allocated buffer with the callback's handler address, so it
        // lives only as long as this scope.
        callbackInfo.userdata2 = scope.bufferOfAddress(callback.handler).handler

        val options = WGPURequestAdapterOptions.allocate(scope).apply {
            // When surface is null, compatibleSurface is left unset.
            surface?.let {
                compatibleSurface = it
            }
            this.backendType = backendType
        }

        wgpuInstanceRequestAdapter(
            instance = instance,
            options = options,
            callbackInfo = callbackInfo
        )

        return fetchedAdapter
    }
}


/**
 * Like wgpuGetAdapter, this expects the device callback to run before wgpuAdapterRequestDevice
 * returns. Unlike it, this function throws rather than returning null.
 */
internal fun wgpuGetDevice(
    adapter: WGPUAdapter,
    requiredFeatures: Set<WgpuFeature> = emptySet()
): WGPUDevice {
    MemoryAllocator().use { scope ->

        var fetchedDevice : WGPUDevice? = null

        // Throws inside the callback only when the status is not Success and the device is null.
        // Every other case stores device, even a null one paired with Success, which the check at
        // the end then rejects.
        val callback = WGPURequestDeviceCallback.allocate(scope) { status, device, error,userdata1, userdata2 ->
            if (status != WGPURequestDeviceStatus.Success && device == null) {
                error("fail to get device. error: ${error?.fromCString()}")
            } else {
                fetchedDevice = device
            }

        }
        val info = WGPURequestDeviceCallbackInfo.allocate(scope).apply {
            this.callback = callback
            userdata2 = scope.bufferOfAddress(callback.handler).handler
        }

        val descriptor = WGPUDeviceDescriptor.allocate(scope).apply {
            // With no required features, the count and pointer stay unset on the descriptor.
            if (requiredFeatures.isNotEmpty()) {
                requiredFeatureCount = requiredFeatures.size.toULong()
                // Each feature takes one 4-byte UInt slot. Three features give a 12-byte buffer
                // written at offsets 0, 4 and 8, in the Set's iteration order.
                this.requiredFeatures = scope.allocateBuffer(requiredFeatures.size.toULong() * 4uL)
                    .also { buffer ->
                        requiredFeatures.forEachIndexed { index, feature ->
                            buffer.writeUInt(feature.value, index.toULong() * 4u)
                        }
                    }
                    .let { ArrayHolder(it.handler) }
            }
        }

        wgpuAdapterRequestDevice(
            adapter = adapter,
            options = descriptor,
            callbackInfo = info
        )

        // Covers a request that never called back, and a Success status that came with a null
        // device.
        return fetchedDevice ?: error("fail to get device")
    }
}

/**
 * Applies a fixed configuration: render-attachment usage and Fifo present mode. Only the size,
 * format, alpha mode and extra view formats vary.
 */
internal fun wgpuConfigureSurface(
    device: WGPUDevice,
    width: Int,
    height: Int,
    surface: WGPUSurface,
    renderingContextFormat: UInt,
    alphaMode: UInt,
    viewFormats: List<UInt> = emptyList()
) {
    MemoryAllocator().use { scope ->
        val configuration = WGPUSurfaceConfiguration.allocate(scope).apply {
            this.device = device
            format = renderingContextFormat
            usage = WGPUTextureUsage_RenderAttachment
            // toUInt keeps the bit pattern, so callers must pass non-negative sizes. For example,
            // -1 would become 4294967295.
            this.width = width.toUInt()
            this.height = height.toUInt()
            this.alphaMode = alphaMode
            presentMode = WGPUPresentMode.Fifo
            // With an empty list, viewFormatCount and viewFormats stay unset.
            if (viewFormats.isNotEmpty()) {
                viewFormatCount = viewFormats.size.toULong()
                // One 4-byte slot per format. Two formats give an 8-byte buffer filled in list
                // order.
                this.viewFormats = scope.allocateBuffer(viewFormats.size.toULong() * 4uL)
                    .also { it.writeUInts(viewFormats.toUIntArray()) }
                    .let { ArrayHolder(it.handler) }
            }
        }

        wgpuSurfaceConfigure(
            surface = surface,
            config = configuration
        )
    }

}

/**
 * Copies exactly length bytes from data into a Kotlin String, so the native text is not needed
 * after this returns. A null data pointer yields null.
 */
internal fun WGPUStringView.fromCString(): String? {
    return data?.let { CString.toKString(it, length) }
}

/**
 * Both parameters are ignored and the view is left unchanged.
 */
internal fun WGPUStringView.setLabel(scope: MemoryAllocator, value: String?) {
    // Labels are not forwarded to the native side.
}

/**
 * A null value leaves data and length unchanged.
 */
internal fun WGPUStringView.setShaderSource(scope: MemoryAllocator, value: String?) {
    value?.let {
        data = scope.allocateFrom(it)
        // The length is the UTF-8 byte count, not the character count. "é" is 1 char but 2 bytes,
        // so length becomes 2.
        length = it.encodeToByteArray().size.toULong()
    }
}

/**
 * Returns null when the native query does not report Success. The string fields are converted only
 * after that check.
 */
internal fun wgpuAdapterGetInfo(adapter: WGPUAdapter): AdapterInfo? {
    MemoryAllocator().use { scope ->
        val info = WGPUAdapterInfo.allocate(scope)
        // The named two-argument call resolves to the imported native function, not to this
        // one-argument wrapper.
        val status = wgpuAdapterGetInfo(adapter = adapter, info = info)
        if (status != WGPUStatus.Success) {
            return null
        }

        val type = WgpuAdapterType.fromUInt(info.adapterType)
        val backendType = WgpuBackendType.fromUInt(info.backendType)

        // Any native string with no data becomes "", so every AdapterInfo text field is non-null.
        return AdapterInfo(
            type ,backendType,
            info.architecture.fromCString() ?: "",
            info.description.fromCString() ?: "",
            info.device.fromCString() ?: "",
            info.vendor.fromCString() ?: ""
        )
    }
}

/**
 * Reads the adapter's feature list into a Set. A null features pointer gives an empty set, and
 * duplicate or Undefined entries do not add extra members.
 */
internal fun wgpuAdapterGetFeatures(adapter: WGPUAdapter): Set<WgpuFeature> {
    MemoryAllocator().use { scope ->
        val features = WGPUSupportedFeatures.allocate(scope)
        wgpuAdapterGetFeatures(adapter, features)

        val supportedFeatures = mutableSetOf<WgpuFeature>()
        val numFeatures = features.featureCount
        val featuresBuffer = features.features?.let {
            // Views featureCount 4-byte entries. Five features give a 20-byte buffer.
            it.toBuffer(numFeatures * 4u)
        }
        featuresBuffer?.let {
            repeat(numFeatures.toInt()) { index ->
                val feature = WgpuFeature.fromWgpu(it.readUInt(index.toULong() * 4u))
                if (feature != WgpuFeature.Undefined) {
                    supportedFeatures.add(feature)
                }
            }
        }

        return supportedFeatures
    }
}

/**
 * Same steps as wgpuAdapterGetFeatures, but it queries the features enabled on a device rather
 * than those an adapter supports.
 */
internal fun wgpuDeviceGetFeatures(device: WGPUDevice): Set<WgpuFeature> {
    MemoryAllocator().use { scope ->
        val features = WGPUSupportedFeatures.allocate(scope)
        wgpuDeviceGetFeatures(device, features)
        val supportedFeatures = mutableSetOf<WgpuFeature>()
        val numFeatures = features.featureCount
        val featuresBuffer = features.features?.let {
            it.toBuffer(numFeatures * 4u)
        }
        featuresBuffer?.let {
            repeat(numFeatures.toInt()) { index ->
                val feature = WgpuFeature.fromWgpu(it.readUInt(index.toULong() * 4u))
                if (feature != WgpuFeature.Undefined) {
                    supportedFeatures.add(feature)
                }
            }
        }
        return supportedFeatures
    }
}

/**
 * Copies every supported format and alpha mode, in native order, into lists. It throws when either
 * count is zero or either pointer is null.
 */
internal fun wgpuSurfaceCapabilities(surface: WGPUSurface, adapter: WGPUAdapter): SurfaceCapabilities {
    MemoryAllocator().use { scope ->
        val capabilities = WGPUSurfaceCapabilities.allocate(scope)
        wgpuSurfaceGetCapabilities(
            surface = surface,
            adapter = adapter,
            capabilities = capabilities
        )
        // Checked before the arrays are read, so an empty capability set fails with a specific
        // message instead of producing empty lists.
        if (capabilities.formatCount == 0uL) {
            error("No surface formats available")
        }
        if (capabilities.alphaModeCount == 0uL) {
            error("No alpha modes available")
        }
        return SurfaceCapabilities(
            capabilities.formats?.let  { formats ->
                formats.toBuffer(4u * capabilities.formatCount)
                    ?.let { buffer ->
                        UIntArray(capabilities.formatCount.toInt())
                            .also {
                                // Fills the UIntArray with formatCount values. Three formats mean
                                // 12 bytes read into three elements.
                                buffer.readUInts(it)
                            }
                            .toList()
                    }
            } ?: error("no formats"),
            capabilities.alphaModes?.let { modes ->
                modes.toBuffer(4u * capabilities.alphaModeCount)
                    ?.let { buffer ->
                        UIntArray(capabilities.alphaModeCount.toInt())
                            .also {
                                buffer.readUInts(it)
                            }
                            .toList()
                    }

            } ?: error("no alpha modes")
        )
    }
}

/**
 * Returns only one entry of the surface's format array. Use wgpuSurfaceCapabilities when the full
 * list is needed.
 */
internal fun wgpuCompatibleFormat(surface: WGPUSurface, adapter: WGPUAdapter) : UInt {
    MemoryAllocator().use { scope ->
        val capabilities = WGPUSurfaceCapabilities.allocate(scope)
        wgpuSurfaceGetCapabilities(
            surface,
            adapter,
            capabilities
        )

        if (capabilities.formatCount == 0uL) {
            error("no surface format")
        }
        // Reads one Int from the start of the formats buffer. toUInt keeps its bit pattern.
        return capabilities.formats
            ?.let { format -> MemoryBuffer(format.handler, capabilities.formatCount * 4u).readInt() }
            ?.let { format -> format.toUInt() } ?: error("no compatible format")
    }
}

/**
 * Returns one alpha mode read from the start of the surface's alpha-mode array. It throws when the
 * count is zero or the pointer is null.
 */
internal fun wgpuCompatibleAlphaMode(surface: WGPUSurface, adapter: WGPUAdapter) : UInt {
    MemoryAllocator().use { scope ->
        val capabilities = WGPUSurfaceCapabilities.allocate(scope)
        wgpuSurfaceGetCapabilities(
            surface,
            adapter,
            capabilities
        )

        if (capabilities.alphaModeCount == 0uL) {
            error("no surface alpha mode")
        }
        return capabilities.alphaModes
            ?.let { format -> MemoryBuffer(format.handler, capabilities.formatCount * 4u).readInt() }
            ?.let { format -> format.toUInt() } ?: error("no compatible alpha mode")
    }
}

/**
 * Wraps an Android native window address in a chained source struct. Unlike the Metal variant, it
 * throws when no surface is created.
 */
internal fun wgpuGetSurfaceAndroidView(instance: WGPUInstance, surfaceHolder: JvmNativeAddress): WGPUSurface {
    MemoryAllocator().use { scope ->
        val surfaceDescriptor = WGPUSurfaceDescriptor.allocate(scope)
        val nextInChain = WGPUSurfaceSourceAndroidNativeWindow.allocate(scope).apply {
            // sType tells the native side which chained struct nextInChain points to. It must
            // match the struct type allocated here.
            chain.sType = WGPUSType.SurfaceSourceAndroidNativeWindow
            window = surfaceHolder
        }
        // The descriptor carries no source of its own; the window is reached only through this
        // chain link.
        surfaceDescriptor.nextInChain = nextInChain.handler
        return wgpuInstanceCreateSurface(instance, surfaceDescriptor) ?: error("fail to create surface")
    }
}

/**
 * Same chaining pattern as the Android variant, with a Metal layer address. It returns null
 * instead of throwing when surface creation fails.
 */
internal fun wgpuGetSurfaceFromMetalLayer(instance : WGPUInstance, metalLayer : JvmNativeAddress): WGPUSurface? {
    MemoryAllocator().use { scope ->
        val surfaceDescriptor = WGPUSurfaceDescriptor.allocate(scope)

        val surfaceSource = WGPUSurfaceSourceMetalLayer.allocate(scope).apply {
            chain.sType = WGPUSType.SurfaceSourceMetalLayer
            layer = metalLayer
        }
        surfaceDescriptor.nextInChain = surfaceSource.handler

        return wgpuInstanceCreateSurface(instance, surfaceDescriptor)
    }
}

// wgpu-native specific feature identifiers
val WGPUNativeFeature_PushConstants                                            = 0x00030001u
val WGPUNativeFeature_TextureAdapterSpecificFormatFeatures                     = 0x00030002u
val WGPUNativeFeature_MultiDrawIndirectCount                                   = 0x00030004u
val WGPUNativeFeature_VertexWritableStorage                                    = 0x00030005u
val WGPUNativeFeature_TextureBindingArray                                      = 0x00030006u
val WGPUNativeFeature_SampledTextureAndStorageBufferArrayNonUniformIndexing    = 0x00030007u
val WGPUNativeFeature_PipelineStatisticsQuery                                  = 0x00030008u
val WGPUNativeFeature_StorageResourceBindingArray                              = 0x00030009u
val WGPUNativeFeature_PartiallyBoundBindingArray                               = 0x0003000Au
val WGPUNativeFeature_TextureFormat16bitNorm                                   = 0x0003000Bu
val WGPUNativeFeature_TextureCompressionAstcHdr                                = 0x0003000Cu
val WGPUNativeFeature_MappablePrimaryBuffers                                   = 0x0003000Eu
val WGPUNativeFeature_BufferBindingArray                                       = 0x0003000Fu
val WGPUNativeFeature_UniformBufferAndStorageTextureArrayNonUniformIndexing   = 0x00030010u
val WGPUNativeFeature_PolygonModeLine                                          = 0x00030013u
val WGPUNativeFeature_PolygonModePoint                                         = 0x00030014u
val WGPUNativeFeature_ConservativeRasterization                                = 0x00030015u
val WGPUNativeFeature_SpirvShaderPassthrough                                   = 0x00030017u
val WGPUNativeFeature_VertexAttribute64bit                                     = 0x00030019u
val WGPUNativeFeature_TextureFormatNv12                                        = 0x0003001Au
val WGPUNativeFeature_RayQuery                                                 = 0x0003001Cu
val WGPUNativeFeature_ShaderF64                                                = 0x0003001Du
val WGPUNativeFeature_ShaderI16                                                = 0x0003001Eu
val WGPUNativeFeature_ShaderPrimitiveIndex                                     = 0x0003001Fu
val WGPUNativeFeature_ShaderEarlyDepthTest                                     = 0x00030020u
val WGPUNativeFeature_Subgroup                                                 = 0x00030021u
val WGPUNativeFeature_SubgroupVertex                                           = 0x00030022u
val WGPUNativeFeature_SubgroupBarrier                                          = 0x00030023u
val WGPUNativeFeature_TimestampQueryInsideEncoders                            = 0x00030024u
val WGPUNativeFeature_TimestampQueryInsidePasses                              = 0x00030025u
val WGPUNativeFeature_ShaderInt64                                              = 0x00030026u
