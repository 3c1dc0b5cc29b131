/*
 * Refreshes the shared last-sample mark on every frame it receives and ignores the frame contents;
 * checkCapnoStreaming reads that mark to decide whether streaming continues.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.FlowCollector
import kotlin.time.TimeSource
import vet.inpulse.miroza.core.protocol.capno.CO2Waveform

/**
 * 采样波形的 collector。
 *
 * 每收到一帧波形即刷新最后样本时间。
 */
internal class CapnoWaveformSampleCollector(
    private val lastSampleMark: AtomicRef<TimeSource.Monotonic.ValueTimeMark>,
) : FlowCollector<CO2Waveform> {
    override suspend fun emit(value: CO2Waveform) = updateLastSampleMark(lastSampleMark)
}
