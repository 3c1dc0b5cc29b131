/*
 * Maps feature identifiers between Kotlin and the native wgpu API. Each entry carries the raw UInt
 * code the native side uses, and value turns an entry into that code while fromWgpu turns a code
 * back into an entry. The first block writes its codes inline as the sequential numbers 0x0 to
 * 0x10. The second block takes its codes from WGPUNativeFeature_ constants declared elsewhere in
 * the package.
 */
package vet.inpulse.krafiks.wgpu

/**
 * The code passed to or read back from native calls; nothing in this enum checks that two entries
 * have different codes.
 */
enum class WgpuFeature(
    val value: UInt,
) {
    /**
     * Undefined is also what fromWgpu returns for an unknown code, so a caller cannot tell a code
     * of zero from an unknown one.
     */
    Undefined(0x00000000u),
    DepthClipControl(0x00000001u),
    Depth32FloatStencil8(0x00000002u),
    TimestampQuery(0x00000003u),
    TextureCompressionBC(0x00000004u),
    TextureCompressionBCSliced3D(0x00000005u),
    TextureCompressionETC2(0x00000006u),
    TextureCompressionASTC(0x00000007u),
    TextureCompressionASTCSliced3D(0x00000008u),
    IndirectFirstInstance(0x00000009u),
    ShaderF16(0x0000000Au),
    RG11B10UfloatRenderable(0x0000000Bu),
    BGRA8UnormStorage(0x0000000Cu),
    Float32Filterable(0x0000000Du),
    Float32Blendable(0x0000000Eu),
    ClipDistances(0x0000000Fu),
    DualSourceBlending(0x00000010u),

    ///////////////////////////////////////////////////////////////////////////
    // wgpu extensions
    ///////////////////////////////////////////////////////////////////////////
    NativePushConstants(WGPUNativeFeature_PushConstants),
    /**
     * These entries and the one just above take codes from package constants, so their numbers are
     * not visible here. If one of them equals an earlier code, fromWgpu resolves to whichever
     * entry is declared first.
     */
    NativeTextureAdapterSpecificFormatFeatures(WGPUNativeFeature_TextureAdapterSpecificFormatFeatures),
    NativeMultiDrawIndirectCount(WGPUNativeFeature_MultiDrawIndirectCount),
    NativeVertexWritableStorage(WGPUNativeFeature_VertexWritableStorage),
    NativeTextureBindingArray(WGPUNativeFeature_TextureBindingArray),
    NativeSampledTextureAndStorageBufferArrayNonUniformIndexing(WGPUNativeFeature_SampledTextureAndStorageBufferArrayNonUniformIndexing),
    NativePipelineStatisticsQuery(WGPUNativeFeature_PipelineStatisticsQuery),
    NativeStorageResourceBindingArray(WGPUNativeFeature_StorageResourceBindingArray),
    NativePartiallyBoundBindingArray(WGPUNativeFeature_PartiallyBoundBindingArray),
    NativeTextureFormat16bitNorm(WGPUNativeFeature_TextureFormat16bitNorm),
    NativeTextureCompressionAstcHdr(WGPUNativeFeature_TextureCompressionAstcHdr),
    NativeMappablePrimaryBuffers(WGPUNativeFeature_MappablePrimaryBuffers),
    NativeBufferBindingArray(WGPUNativeFeature_BufferBindingArray),
    NativeUniformBufferAndStorageTextureArrayNonUniformIndexing(WGPUNativeFeature_UniformBufferAndStorageTextureArrayNonUniformIndexing),
    NativePolygonModeLine(WGPUNativeFeature_PolygonModeLine),
    NativePolygonModePoint(WGPUNativeFeature_PolygonModePoint),
    NativeConservativeRasterization(WGPUNativeFeature_ConservativeRasterization),
    NativeSpirvShaderPassthrough(WGPUNativeFeature_SpirvShaderPassthrough),
    NativeVertexAttribute64bit(WGPUNativeFeature_VertexAttribute64bit),
    NativeTextureFormatNv12(WGPUNativeFeature_TextureFormatNv12),
    NativeRayQuery(WGPUNativeFeature_RayQuery),
    NativeShaderF64(WGPUNativeFeature_ShaderF64),
    NativeShaderI16(WGPUNativeFeature_ShaderI16),
    NativeShaderPrimitiveIndex(WGPUNativeFeature_ShaderPrimitiveIndex),
    NativeShaderEarlyDepthTest(WGPUNativeFeature_ShaderEarlyDepthTest),
    NativeSubgroup(WGPUNativeFeature_Subgroup),
    NativeSubgroupVertex(WGPUNativeFeature_SubgroupVertex),
    NativeSubgroupBarrier(WGPUNativeFeature_SubgroupBarrier),
    NativeTimestampQueryInsideEncoders(WGPUNativeFeature_TimestampQueryInsideEncoders),
    NativeTimestampQueryInsidePasses(WGPUNativeFeature_TimestampQueryInsidePasses),
    NativeShaderInt64(WGPUNativeFeature_ShaderInt64),
    ;

    companion object {
        /**
         * Scans entries in declaration order on every call and returns the first whose value
         * matches, so 0x0Au gives ShaderF16. Any code outside this list falls back to Undefined
         * instead of throwing.
         */
        fun fromWgpu(value: UInt): WgpuFeature {
            return WgpuFeature.entries.find { it.value == value } ?: Undefined
        }
    }
}
