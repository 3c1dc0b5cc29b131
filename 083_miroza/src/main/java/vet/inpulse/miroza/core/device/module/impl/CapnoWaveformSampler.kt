/*
 * Keeps the shared last-sample mark current by throttling the data stream into
 * CapnoWaveformSampleCollector.
 */
package vet.inpulse.miroza.core.device.module.impl

import kotlinx.atomicfu.AtomicRef
import kotlinx.coroutines.flow.sample
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.TimeSource

/**
 * 更新样本流活跃时间戳
 *
 * 每次接收到样本数据时更新最后样本时间
 */
internal fun updateLastSampleMark(
    lastSampleMark: AtomicRef<TimeSource.Monotonic.ValueTimeMark>,
) {
    lastSampleMark.value = TimeSource.Monotonic.markNow()
}

/**
 * 样本流采样器
 *
 * 以 300ms 间隔从样本流中采样，每个采样都刷新最后样本时间
 */
internal suspend fun CapnoModuleImpl.sampleWaveforms(
    lastSampleMark: AtomicRef<TimeSource.Monotonic.ValueTimeMark>,
) {
    // sample skips windows with no new frame, so the mark lags the last frame by at most about 300
    // ms.
    _capnoDataStream
        .sample(300.milliseconds)
        .collect(CapnoWaveformSampleCollector(lastSampleMark))
}
