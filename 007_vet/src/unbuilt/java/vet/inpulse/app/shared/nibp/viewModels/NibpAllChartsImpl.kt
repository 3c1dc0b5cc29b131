/*
 * Keeps, for one record, a map of blood-pressure measurement chart entries and a current chart
 * mode as state flows that other code can observe. updateHistory rebuilds the map from stored
 * results. It fills entries from the in-memory cache where it can, and otherwise puts in Loading
 * placeholders that background coroutines later replace with Loaded or NoData. addNibpMeasurement
 * merges one new result under the same age and count limits. Favorite, delete and review calls
 * change the flows at once, then save or load in coroutines on the given scope, which dispose
 * cancels.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours
import kotlin.time.Instant
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.nibp.charts.NibpMeasurementChartData
import vet.inpulse.app.shared.nibp.charts.toOscillometryChart
import vet.inpulse.app.shared.nibp.data.NibpChartMode
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.NibpCalculator
import vet.inpulse.core.models.model.NibpResultElement
import vet.inpulse.core.models.record_data.BloodPressureResult
import vet.inpulse.core.models.record_data.NibpCalculatorOutput
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.utils.toSummary
import vet.inpulse.shared.log.LoggerInterface

/**
 * The age and count limits default to no limit, since any age difference is within
 * Duration.INFINITE and no list is longer than Int.MAX_VALUE.
 */
class NibpAllChartsImpl(
    val scope: CoroutineScope,
    private val recordId: Uuid,
    override val fullDataCache: InMemoryNibpHistoryCache?,
    override val maxHistoryDuration: Duration = Duration.INFINITE,
    override val maxHistorySize: Int = Int.MAX_VALUE
): NibpAllCharts, KoinComponent {
    /**
     * Koin resolves both dependencies lazily, on first use, not when the object is built.
     */
    private val repo: ClientDataRepository by inject()
    private val nibpCalculator: NibpCalculator by inject()

    /**
     * Keyed by result id; each value is one of the Loaded, Loading or NoData chart entries, and
     * its summary and measurement time feed the history window.
     */
    override val nibpMeasurements = MutableStateFlow<PersistentMap<Uuid, NibpMeasurementChartData>>(persistentMapOf())
    override val systolicResult: MutableStateFlow<BloodPressureResult?> = MutableStateFlow(null)
    override val meanResult: MutableStateFlow<BloodPressureResult?> = MutableStateFlow(null)
    override val diastolicResult: MutableStateFlow<BloodPressureResult?> = MutableStateFlow(null)
    /**
     * Starts in History with no summaries until openHistoryChart or a deletion fills it.
     */
    override val currentNibpChartMode: MutableStateFlow<NibpChartMode> = MutableStateFlow(NibpChartMode.History(emptyList()))
    private val logger: LoggerInterface = appLogModule.getLogger("NibpAllChartsVM")

    init {
        scope.launch {
            // collectLatest cancels an unfinished collectLatestMeasurements run whenever a newer
            // map is emitted, so only the latest map is fully processed.
            nibpMeasurements.collectLatest { measurements ->
                collectLatestMeasurements(measurements)
            }
        }
    }

    override suspend fun updateHistory(nibpResults: List<NibpResultElement>) {
        val now = Clock.System.now()
        // Results without an id are dropped, because the map is keyed by id. The rest are sorted
        // newest first before trimming, so take keeps the newest ones. For example, with a
        // one-hour limit, a result from 90 minutes ago is dropped, while one from 30 minutes ago
        // is kept if it is within maxHistorySize.
        val lastNibpResults = nibpResults.filter { it.id != null }.sortedByDescending { it.timestamp }
            .filter { now - Instant.fromEpochMilliseconds(it.timestamp) <= maxHistoryDuration }
            .take(maxHistorySize)

        logger.d { "updating nibp list for record $recordId" }
        logger.d { "loaded ${lastNibpResults.size} nibp results from record $recordId" }
        // Loaded before the map is built, so every entry and every background load compares
        // against the same favorite time.
        val favoriteNibpMeasurementTime = loadFavoriteMeasurementTime()
        // The loads launched below wait for this, so their put always sees the committed map.
        val mapCommitted = Job()

        // The whole map is replaced, so entries that are not in the new list, including ones added
        // earlier by addNibpMeasurement, disappear. If two results shared an id, associateBy would
        // keep the later, older one.
        nibpMeasurements.update {
            lastNibpResults.map { measurement ->
                val fromCache = fullDataCache?.fullCache?.value?.get(measurement.timestamp)
                if (fromCache != null) {
                    NibpMeasurementChartData.Loaded(
                        resultId = fromCache.id!!,
                        summary = fromCache.toSummary(),
                        data = fromCache.toOscillometryChart(60),
                        isFavorite = favoriteNibpMeasurementTime == fromCache.measurementTime
                    )
                } else {
                    // Full data is not cached: show a loading placeholder and fetch it in the background
                    scope.launch {
                        mapCommitted.join()
                        // getOrNull turns a failed load into null, so missing and failed loads
                        // both end up as NoData.
                        val fullData = repo.loadNibpMeasurementOrNull(recordId, measurement.timestamp, nibpCalculator).getOrNull()
                        if (fullData != null) {
                            // Loaded data is added to the cache, so later review or history
                            // rebuilds of this timestamp skip the repository.
                            fullDataCache?.addData(fullData)
                            val loaded = NibpMeasurementChartData.Loaded(
                                resultId = fullData.id!!,
                                summary = fullData.toSummary(),
                                data = fullData.toOscillometryChart(60),
                                isFavorite = favoriteNibpMeasurementTime == fullData.measurementTime
                            )
                            nibpMeasurements.update {
                                // Keyed by the list entry's id rather than fullData.id, so the
                                // placeholder created below is replaced in place even if the
                                // stored ids differ. An id no longer in the map was deleted or
                                // trimmed meanwhile and is not put back.
                                if (!it.containsKey(measurement.id!!)) it else it.put(measurement.id!!, loaded)
                            }
                        } else {
                            nibpMeasurements.update {
                                if (!it.containsKey(measurement.id!!)) it else it.put(measurement.id!!, NibpMeasurementChartData.NoData(
                                    resultId = measurement.id!!,
                                    summary = measurement.toSummary(),
                                    isFavorite = favoriteNibpMeasurementTime != null && measurement.timestamp == favoriteNibpMeasurementTime
                                ))
                            }
                        }
                    }
                    // This placeholder is what the map holds until the launched load finishes; it
                    // keeps the list entry's own summary.
                    NibpMeasurementChartData.Loading(
                        resultId = measurement.id!!,
                        summary = measurement.toSummary(),
                        isFavorite = favoriteNibpMeasurementTime != null && measurement.timestamp == favoriteNibpMeasurementTime
                    )
                }
            }.associateBy { it.resultId }.toPersistentMap()
        }
        // Lets the waiting loads run only after the new map has been set, so their containsKey
        // check sees these placeholders.
        mapCommitted.complete()
    }

    /**
     * presentedResult holds a measurement time, not an id. If loading fails, the failure is logged
     * and null is returned, so no entry is marked favorite.
     */
    private suspend fun loadFavoriteMeasurementTime(): Long? {
        return repo.loadNibpRecord(recordId)
            .onFailure {
                logger.d { "Failed to load nibp record $recordId to get favorite nibp result." }
            }
            .getOrNull()?.presentedResult
    }

    override fun addNibpMeasurement(nibp: NibpCalculatorOutput.Success) {
        fullDataCache?.addData(nibp)
        // A newly added measurement is never the favorite, whatever the record has stored.
        val measurement = NibpMeasurementChartData.Loaded(
            resultId = nibp.id!!,
            summary = nibp.toSummary(),
            data = nibp.toOscillometryChart(60),
            isFavorite = false
        )
        val now = Clock.System.now()
        // The new entry is merged into the current map and then sorted by time and trimmed with
        // the same age and count limits as updateHistory. A measurement older than the limit is
        // therefore dropped right after being added.
        val newMeasurements = nibpMeasurements.value.put(measurement.resultId, measurement)
            .entries.sortedByDescending { it.value.measurementTime }
            .filter { now - Instant.fromEpochMilliseconds(it.value.measurementTime) <= maxHistoryDuration }
            .take(maxHistorySize)
            .associate { it.key to it.value }
            .toPersistentMap()
        nibpMeasurements.update { newMeasurements }

        logger.d { "added nibp measurement to list: measurementTime = ${measurement.measurementTime}, nibpMeasurementTimeList = ${newMeasurements.values.map { it.measurementTime }} " }
    }

    /**
     * Dispatches to each subtype's own data-class copy, so only isFavorite changes whatever the
     * entry's state. Inside the when, copy resolves to the member, not to this extension.
     */
    private fun NibpMeasurementChartData.copy(isFavorite: Boolean = this.isFavorite): NibpMeasurementChartData {
        return when (this) {
            is NibpMeasurementChartData.Loaded -> copy(isFavorite = isFavorite)
            is NibpMeasurementChartData.Loading -> copy(isFavorite = isFavorite)
            is NibpMeasurementChartData.NoData -> copy(isFavorite = isFavorite)
        }
    }

    override fun setFavoriteNibpResult(id: Uuid?) {
        nibpMeasurements.update {
            // At most one entry ends up favorite: the one whose key equals id. A null or unknown
            // id clears them all.
            it.mapValues { (resultId, measurement) ->
                measurement.copy(isFavorite = resultId==id)
            }.toPersistentMap()
        }
        // The reviewed measurement is a separate copy held in the mode, so its flag is synced from
        // the map just updated; it is false if the entry is gone.
        currentNibpChartMode.update { mode ->
            if (mode is NibpChartMode.Review) {
                val currentMeasurement = mode.measurement
                mode.copy(currentMeasurement.copy(
                    isFavorite = nibpMeasurements.value[currentMeasurement.resultId]?.isFavorite?: false
                ))
            } else mode
        }
        scope.launch {
            try {
                // Null when id is null or not in the map, which saves the record with no presented
                // result. A missing record ends the coroutine without saving.
                val measurementTime = nibpMeasurements.value[id]?.measurementTime
                val record = repo.loadNibpRecord(recordId).getOrThrow() ?: return@launch
                repo.saveNibpRecord(
                    record.copy(presentedResult = measurementTime)
                )
            } catch (e: Exception) {
                logger.e(e) { "Failed to set this measurement as favorite" }
            }
        }
    }

    private fun getMeasurementSummaries(): Collection<NibpMeasurementSummary> {
        // The window ends at the newest measurement, or now if the map is empty, and reaches back
        // 8 hours, exclusive. With the newest entry at time t, an entry at exactly t minus 8 hours
        // is left out.
        val time = nibpMeasurements.value.values.maxOfOrNull { it.measurementTime }
            ?.let {Instant.fromEpochMilliseconds(it)}
            ?: Clock.System.now()
        return nibpMeasurements.value.values
            .filter { Instant.fromEpochMilliseconds(it.measurementTime) > time - 8.hours }
            .map { it.summary }
    }

    override fun deleteNibpMeasurement(id: Uuid) {
        // Unknown ids are ignored.
        val measurement = nibpMeasurements.value[id] ?: return
        val nibpResultId: Uuid? = (currentNibpChartMode.value as? NibpChartMode.Review)?.measurement?.resultId
        if (nibpResultId == id) {
            // Leaves review first if the deleted measurement is on screen, so the UI never keeps
            // showing it.
            openHistoryChart()
        }
        scope.launch {
            logger.d { "deleting nibp measurement with id $id; current measurements: ${nibpMeasurements.value.keys}"}
            nibpMeasurements.update { it.remove(measurement.resultId) }
            if (nibpResultId == id) {
                // openHistoryChart ran before the removal, so the summaries are rebuilt to drop
                // the deleted entry. A mode changed meanwhile to something other than History is
                // left alone.
                currentNibpChartMode.update { mode ->
                    if (mode is NibpChartMode.History) NibpChartMode.History(getMeasurementSummaries()) else mode
                }
            }
            logger.d { "deleted nibp measurement with id $id; current measurements: ${nibpMeasurements.value.keys}"}
            // The cache is keyed by measurement time, and the repository by result id; the
            // deletion is saved only after the in-memory state no longer shows it.
            fullDataCache?.removeMeasurement(measurement.measurementTime)
            repo.deleteNibpResult(measurement.resultId)
        }
    }

    override fun openReviewChart(id: Uuid) {
        fun fromMemoryOrNull(measurement: NibpMeasurementChartData): NibpCalculatorOutput.Success? {
            return fullDataCache?.fullCache?.value?.let { it[measurement.measurementTime] }
        }

        suspend fun fromDbOrNull(measurement: NibpMeasurementChartData): NibpCalculatorOutput.Success? {
            return withContext(AppDispatchers.io) {
                repo.loadNibpMeasurementOrNull(recordId, measurement.measurementTime, nibpCalculator).getOrNull()
            }
        }

        val nibpResultId: Uuid? = (currentNibpChartMode.value as? NibpChartMode.Review)?.measurement?.resultId
        // Reopening the measurement already under review does nothing, so it is not reloaded.
        if (nibpResultId == id) return
        val measurement = nibpMeasurements.value[id] ?: return
        // The review is shown at once as Loading, carrying over the summary and favorite flag from
        // the map entry.
        currentNibpChartMode.update {
            NibpChartMode.Review(
                NibpMeasurementChartData.Loading(
                    resultId = measurement.resultId,
                    summary = measurement.summary,
                    isFavorite = measurement.isFavorite
                )
            )
        }
        scope.launch {
            // The cache is tried first; only on a miss is the repository queried, on the IO
            // dispatcher.
            val fullData = fromMemoryOrNull(measurement) ?: fromDbOrNull(measurement)
            val reviewed = if (fullData != null) {
                NibpMeasurementChartData.Loaded(
                    resultId = measurement.resultId,
                    summary = measurement.summary,
                    data = fullData.toOscillometryChart(60),
                    isFavorite = measurement.isFavorite
                )
            } else {
                NibpMeasurementChartData.NoData(
                    resultId = measurement.resultId,
                    summary = measurement.summary,
                    isFavorite = measurement.isFavorite
                )
            }
            // The result is applied only if the same measurement is still under review. A later
            // openReviewChart, history or online switch is not overwritten by this slower load.
            currentNibpChartMode.update { mode ->
                if (mode is NibpChartMode.Review && mode.measurement.resultId == measurement.resultId) {
                    NibpChartMode.Review(reviewed)
                } else mode
            }
        }
    }

    override fun openHistoryChart() {
        // Summaries are taken from the map at call time and do not follow later map changes.
        currentNibpChartMode.update { NibpChartMode.History(getMeasurementSummaries()) }
    }

    override fun openOnlineChart() {
        currentNibpChartMode.update { NibpChartMode.Online }
    }

    override fun dispose() {
        fullDataCache?.clear()
        // Cancels the scope passed in, which stops every coroutine launched here, plus any others
        // that share that scope. Later launches on it will not run.
        scope.cancel()
    }
}
