/*
 * Derives the streaming flag from the time elapsed since the last sampled frame.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.AtomicRef
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource

/**
 * 检查 CO2 波形流状态
 *
 * 1 秒无波形刷新即视为 streaming 中断。
 */
internal fun CapnoModuleImpl.checkCapnoStreaming(
    now: ComparableTimeMark,
    lastSampleMark: AtomicRef<TimeSource.Monotonic.ValueTimeMark>,
) {
    // The comparison is strict: 0.4 s elapsed gives true, and exactly 1 s gives false.
    capnoIsStreaming.value = (now - lastSampleMark.value) < 1.seconds
}
