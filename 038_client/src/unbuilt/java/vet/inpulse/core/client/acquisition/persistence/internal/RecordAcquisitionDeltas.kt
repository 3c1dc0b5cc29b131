/*
 * Starts recording for every requested recordable type, each in its own child coroutine of the
 * receiver scope, and then keeps a running recorded-time total. The total grows from the deltas
 * between fresh marks taken on a one-second tick. The per-type start callbacks, the controllers
 * and the shared context reference pass unchanged to recordType. The function stays suspended for
 * as long as the tick flow is collected.
 */
package vet.inpulse.core.client.acquisition.persistence.internal

import kotlin.jvm.internal.Ref
import kotlin.time.ComparableTimeMark
import kotlin.time.Duration
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import vet.inpulse.core.acquisition.utils.coroutines.deltas
import vet.inpulse.core.client.acquisition.persistence.DiscreteAcquisitionPersistenceRecordableType
import vet.inpulse.miroza.core.util.timeInterval
import vet.inpulse.shared.log.LoggerInterface

/**
 * The six startRecording callbacks share one signature and go only to recordType. Only the
 * elapsed-time tally uses timeSource, recordedTime and logger.
 */
internal suspend fun CoroutineScope.recordAcquisitionDeltas(
    recordableTypes: Set<DiscreteAcquisitionPersistenceRecordableType>,
    timeSource: TimeSource.WithComparableMarks,
    controllers: List<AcquisitionController>,
    startRecordingEcg: (
        acquisitionController: AcquisitionController,
        vitalsPersistenceController: VitalsPersistenceController,
        mark: ComparableTimeMark
    ) -> Boolean,
    context: Ref.ObjectRef<Context>,
    startRecordingPpgPulse: (
        acquisitionController: AcquisitionController,
        vitalsPersistenceController: VitalsPersistenceController,
        mark: ComparableTimeMark
    ) -> Boolean,
    startRecordingPpgSpo2: (
        acquisitionController: AcquisitionController,
        vitalsPersistenceController: VitalsPersistenceController,
        mark: ComparableTimeMark
    ) -> Boolean,
    startRecordingTemp: (
        acquisitionController: AcquisitionController,
        vitalsPersistenceController: VitalsPersistenceController,
        mark: ComparableTimeMark
    ) -> Boolean,
    startRecordingCapno: (
        acquisitionController: AcquisitionController,
        vitalsPersistenceController: VitalsPersistenceController,
        mark: ComparableTimeMark
    ) -> Boolean,
    startRecordingNibp: (
        acquisitionController: AcquisitionController,
        vitalsPersistenceController: VitalsPersistenceController,
        mark: ComparableTimeMark
    ) -> Boolean,
    recordedTime: MutableStateFlow<Duration>,
    logger: LoggerInterface,
) {
    // launch does not wait, so all types start at the same time and the tick below begins at once.
    // An empty set launches nothing, but time is still counted.
    recordableTypes.forEach { recordableType ->
        launch {
            // Every launched child gets the same controllers list and the same context reference.
            recordType(
                recordableType,
                controllers,
                startRecordingEcg,
                context,
                startRecordingPpgPulse,
                startRecordingPpgSpo2,
                startRecordingTemp,
                startRecordingCapno,
                startRecordingNibp
            )
        }
    }

    // Every second, take a fresh mark and accumulate the elapsed time into recordedTime.
    MarkNowFlow(timeInterval(1.seconds, Duration.ZERO, timeSource), timeSource)
        .deltas()
        .collect(DeltaCollector(recordedTime, logger))
}
