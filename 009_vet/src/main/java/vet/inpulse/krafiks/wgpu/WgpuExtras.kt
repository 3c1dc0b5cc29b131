/*
 * Binds wgpu-native's wgpuGenerateReport through the Java foreign function API and turns the
 * resulting report into a leak check and readable text. Symbols are looked up first in libraries
 * loaded by this class loader, then in the native linker's default lookup. The downcall handle is
 * built when this file's top-level properties are initialised, so a missing symbol throws
 * UnsatisfiedLinkError at that point. The public wrapper maps null handles to NULL pointers and
 * forwards them to the private downcall.
 */
package vet.inpulse.krafiks.wgpu

import ffi.C_POINTER
import ffi.JvmNativeAddress
import io.dalbeto.wgpu.WGPUInstance
import java.lang.foreign.FunctionDescriptor
import java.lang.foreign.Linker
import java.lang.foreign.MemorySegment
import java.lang.foreign.SymbolLookup

private val symbolLookup by lazy {
    SymbolLookup.loaderLookup().or(Linker.nativeLinker().defaultLookup())
}

/**
 * The descriptor has a void return and two pointer arguments, instance then report, in the order
 * the private wrapper passes them.
 */
private val wgpuGenerateReportHandlerDescription = FunctionDescriptor.ofVoid(
    *arrayOf(
        C_POINTER, // instance
        C_POINTER, // report
    )
)

fun findOrThrow(symbol: String): MemorySegment = symbolLookup.find(symbol)
    .orElseThrow { UnsatisfiedLinkError("unresolved symbol: $symbol") }

private val wgpuGenerateReportHandlerAddress = findOrThrow("wgpuGenerateReport")
private val wgpuGenerateReportHandler = Linker.nativeLinker().downcallHandle(
    wgpuGenerateReportHandlerAddress,
    wgpuGenerateReportHandlerDescription
)

private fun wgpuGenerateReport(instance: MemorySegment, report: MemorySegment) {
    // invokeExact needs the call's types to match the descriptor exactly, so both arguments are
    // passed as MemorySegment.
    wgpuGenerateReportHandler.invokeExact(
        instance,
        report,
    )
}

/**
 * A null receiver yields null, which the public wrapper replaces with MemorySegment.NULL.
 */
fun JvmNativeAddress?.adapt(): MemorySegment? = this?.handler

/**
 * @param instance can be null, in which case a null pointer is passed
 */
fun wgpuGenerateReport(instance: WGPUInstance?, report: WGPUGlobalReport?) {
    wgpuGenerateReport(
        instance.adapt() ?: MemorySegment.NULL,
        report?.handler.adapt() ?: MemorySegment.NULL,
    )
}

/**
 * numReleasedFromUser is ignored here. Example: numAllocated 0 with numKeptFromUser 1 gives true,
 * and both at 0 gives false.
 */
fun WGPURegistryReport.hasLeak(): Boolean =
    numKeptFromUser > 0u || numAllocated > 0u

fun WGPUGlobalReport.toPrintableString(): String = printGlobalReport(this)

/**
 * Renders one registry on a single bracketed line with all four counters, including elementSize,
 * which the leak check does not use.
 */
private fun printReport(r: WGPURegistryReport): String = buildString {
    append("[WGPURegistryReport - ")
    append("numAllocated: ")
    append(r.numAllocated)
    append(", ")
    append("numKeptFromUser: ")
    append(r.numKeptFromUser)
    append(", ")
    append("numReleasedFromUser: ")
    append(r.numReleasedFromUser)
    append(", ")
    append("elementSize: ")
    append(r.elementSize)
    append("]")
}

/**
 * Surfaces come first, then each hub registry on its own indented line, in the same order as the
 * leak check in WgpuContext.close.
 */
private fun printGlobalReport(report: WGPUGlobalReport): String = buildString {
    append("WGPUGlobalReport:\n")
    append("surfaces:")
    append(printReport(report.surfaces))
    append("\n")
    append("hub: \n")
    append("    adapters:         " + printReport(report.hub.adapters) + "\n")
    append("    devices:          " + printReport(report.hub.devices) + "\n")
    append("    queues:           " + printReport(report.hub.queues) + "\n")
    append("    pipelineLayouts:  " + printReport(report.hub.pipelineLayouts) + "\n")
    append("    shaderModules:    " + printReport(report.hub.shaderModules) + "\n")
    append("    bindGroupLayouts: " + printReport(report.hub.bindGroupLayouts) + "\n")
    append("    bindGroups:       " + printReport(report.hub.bindGroups) + "\n")
    append("    commandBuffers:   " + printReport(report.hub.commandBuffers) + "\n")
    append("    renderBundles:    " + printReport(report.hub.renderBundles) + "\n")
    append("    renderPipelines:  " + printReport(report.hub.renderPipelines) + "\n")
    append("    computePipelines: " + printReport(report.hub.computePipelines) + "\n")
    append("    pipelineCaches:   " + printReport(report.hub.pipelineCaches) + "\n")
    append("    querySets:        " + printReport(report.hub.querySets) + "\n")
    append("    buffers:          " + printReport(report.hub.buffers) + "\n")
    append("    textures:         " + printReport(report.hub.textures) + "\n")
    append("    textureViews:     " + printReport(report.hub.textureViews) + "\n")
    append("    samplers:         " + printReport(report.hub.samplers) + "\n")
}
