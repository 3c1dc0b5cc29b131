/*
 * Keeps the NIBP measurements of one record as chart entries and works out which chart mode to
 * show from them. The list is built by updateNibpMeasurements or extended by addNibpMeasurement.
 * Entries come from the in-memory cache when possible; otherwise they start as Loading and a
 * launched load replaces them with Loaded or NoData. The chart mode is recomputed from the chosen
 * source, the entry map and the selected measurement whenever any of them changes, and each new
 * map also triggers a recomputation of the blood pressure results. Favorite, delete and review
 * actions update the flows at once and do their repository work in coroutines on scope, which
 * dispose cancels.
 */
package vet.inpulse.app.shared.nibp.viewModels

import kotlin.time.Clock
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.Instant
import kotlin.time.toDuration
import kotlin.uuid.Uuid
import kotlinx.collections.immutable.PersistentMap
import kotlinx.collections.immutable.persistentMapOf
import kotlinx.collections.immutable.toPersistentMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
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
 * Every coroutine here is launched on scope. With the default limits, entries are never dropped
 * for age or count.
 */
internal class NibpAllChartsImpl(
    val scope: CoroutineScope,
    private val recordId: Uuid,
    override val fullDataCache: InMemoryNibpHistoryCache?,
    override val maxHistoryDuration: Duration = Duration.INFINITE,
    override val maxHistorySize: Int = Int.MAX_VALUE,
) : NibpAllCharts, KoinComponent {

    private val logger: LoggerInterface = appLogModule.getLogger("NibpAllChartsVM")

    private val repo: ClientDataRepository by inject()
    private val nibpCalculator: NibpCalculator by inject()
    /**
     * Holds the entries keyed by result id. Each entry is Loading, Loaded or NoData, and every
     * change replaces the whole persistent map.
     */
    override val nibpMeasurements = MutableStateFlow<PersistentMap<Uuid, NibpMeasurementChartData>>(persistentMapOf())
    /**
     * Holds the entry shown in review mode. It is set only by changeCurrentChartToReview and by
     * favorite changes.
     */
    private val selectedNibpMeasurement = MutableStateFlow<NibpMeasurementChartData?>(null)
    override val systolicResult = MutableStateFlow<BloodPressureResult?>(null)
    override val meanResult = MutableStateFlow<BloodPressureResult?>(null)
    override val diastolicResult = MutableStateFlow<BloodPressureResult?>(null)

    /**
     * Holds only the chosen mode; currentNibpChartMode adds the data that mode needs.
     */
    private val _currentNibpChartSource = MutableStateFlow<NibpChartModeSource>(NibpChartModeSource.History)
    /**
     * Because the flow starts eagerly, value is already current from construction, and
     * deleteNibpMeasurement and changeCurrentChartToReview read it synchronously.
     */
    override val currentNibpChartMode: StateFlow<NibpChartMode> = combine(
        _currentNibpChartSource, nibpMeasurements, selectedNibpMeasurement
    ) { source, measurements, selected ->
        when (source) {
            NibpChartModeSource.Online -> NibpChartMode.Online
            NibpChartModeSource.History -> NibpChartMode.History(getNibpSummaries(measurements))
            is NibpChartModeSource.Review -> {
                // Review with no selection throws if the id is still in the map; otherwise it logs
                // and falls back to History. changeCurrentChartToReview sets the selection before
                // the source, so a normal switch does not reach this branch.
                if (selected == null) {
                    if (measurements[source.resultId] != null) {
                        error("Selected measurement is null but measurement with id ${source.resultId} exists in measurements map.")
                    } else {
                        logger.e(IllegalStateException("This should never happen")) {
                            "Cannot set NibpChartMode.Review with no selected measurement. Falling back to History mode."
                        }
                        NibpChartMode.History(getNibpSummaries(measurements))
                    }
                } else {
                    NibpChartMode.Review(selected)
                }
            }
        }
    }.stateIn(scope, SharingStarted.Eagerly, NibpChartMode.History(emptyList()))

    init {
        scope.launch {
            // collectLatest cancels an unfinished results update when a newer map arrives, so the
            // results follow the latest map.
            nibpMeasurements.collectLatest { measurements ->
                // Blood pressure results are computed over all measurements in the map
                NibpResultsUpdater(this@NibpAllChartsImpl).update(measurements)
            }
        }
    }

    override suspend fun updateNibpMeasurements(nibpResults: List<NibpResultElement>) {
        val now = Clock.System.now()
        // Drops elements with null ids, sorts newest first, drops elements older than
        // maxHistoryDuration, then keeps at most maxHistorySize. For example, five recent results
        // with a size limit of 3 keep the three newest.
        val lastNibpResults = nibpResults
            .filter { it.id != null }
            .sortedByDescending { it.timestamp }
            .filter {
                now - Instant.fromEpochMilliseconds(it.timestamp) <= maxHistoryDuration
            }
            .take(maxHistorySize)
        logger.d { "updating nibp list for record $recordId" }
        logger.d { "loaded ${lastNibpResults.size} nibp results from record $recordId" }

        // This is loaded before the map is built, because each entry's favorite flag compares its
        // time with it. A failed load gives null, so no result element is marked favorite.
        val favoriteNibpMeasurementTime = loadFavoriteMeasurementTime()
        // The loads launched below wait for this, so their put always sees the committed map.
        val mapCommitted = Job()
        // The built map replaces the previous one completely, so entries missing from nibpResults
        // disappear.
        nibpMeasurements.update {
            lastNibpResults.map { measurement ->
                val fromCache: NibpCalculatorOutput.Success? =
                    fullDataCache?.fullCache?.value?.get(measurement.timestamp)
                // A cache hit, keyed by timestamp, becomes Loaded at once and launches no load.
                if (fromCache != null) {
                    NibpMeasurementChartData.Loaded(
                        resultId = fromCache.id!!,
                        summary = fromCache.toSummary(),
                        isFavorite = fromCache.measurementTime == favoriteNibpMeasurementTime,
                        chartData = fromCache.toOscillometryChart(downsamplingFactor = 60)
                    )
                } else {
                    // On a cache miss the entry is stored as Loading (see below) and this
                    // coroutine later swaps it for Loaded or NoData.
                    scope.launch {
                        mapCommitted.join()
                        val fullData = repo.loadNibpMeasurementOrNull(
                            recordId = recordId,
                            timestamp = measurement.timestamp,
                            nibpCalculator = nibpCalculator
                        ).getOrNull()
                        if (fullData != null) {
                            // Stores the loaded data in the cache so later reviews and updates can
                            // skip the repository.
                            fullDataCache?.addData(fullData)
                            val data = NibpMeasurementChartData.Loaded(
                                resultId = fullData.id!!,
                                summary = fullData.toSummary(),
                                isFavorite = fullData.measurementTime == favoriteNibpMeasurementTime,
                                chartData = fullData.toOscillometryChart(downsamplingFactor = 60)
                            )
                            // This put runs after the outer update, so it must keep the other
                            // entries and only overwrite this id. Replacing the whole map would
                            // drop the rest of the list. An id no longer in the map was deleted or
                            // trimmed meanwhile and is not put back.
                            nibpMeasurements.update {
                                if (!it.containsKey(measurement.id!!)) it else it.put(
                                    measurement.id!!,
                                    data
                                )
                            }
                        } else {
                            // A failed or empty load keeps the summary from the result element,
                            // but the entry has no chart.
                            nibpMeasurements.update {
                                if (!it.containsKey(measurement.id!!)) it else it.put(
                                    measurement.id!!,
                                    NibpMeasurementChartData.NoData(
                                        resultId = measurement.id!!,
                                        summary = measurement.toSummary(),
                                        isFavorite = favoriteNibpMeasurementTime == measurement.timestamp
                                    )
                                )
                            }
                        }
                    }
                    NibpMeasurementChartData.Loading(
                        resultId = measurement.id!!,
                        summary = measurement.toSummary(),
                        isFavorite = favoriteNibpMeasurementTime == measurement.timestamp
                    )
                }
            }.associateBy {
                it.resultId
            }.toPersistentMap()
        }
        // Completed only after update has returned, which releases every load waiting on join.
        mapCommitted.complete()
    }

    /**
     * Returns the presentedResult time of the record. A load failure is only logged and gives
     * null.
     */
    private suspend fun loadFavoriteMeasurementTime(): Long? {
        val result = repo.loadNibpRecord(recordId)
        if (result.exceptionOrNull() != null) {
            logger.d { "Failed to load nibp record $recordId to get favorite nibp result." }
        }
        val record = result.getOrNull()
        return record?.presentedResult
    }

    /**
     * The new measurement enters as Loaded and not favorite. The map is then re-sorted newest
     * first and trimmed by age (measured from now) and by count. With a size limit of 10 and ten
     * entries already present, the oldest is dropped.
     */
    override fun addNibpMeasurement(nibp: NibpCalculatorOutput.Success) {
        fullDataCache?.addData(nibp)
        val measurement = NibpMeasurementChartData.Loaded(
            resultId = nibp.id!!,
            summary = nibp.toSummary(),
            isFavorite = false,
            chartData = nibp.toOscillometryChart(downsamplingFactor = 60)
        )
        val now = Clock.System.now()
        val newMeasurements = nibpMeasurements.value.put(
            measurement.resultId,
            measurement
        ).entries.sortedByDescending { it.value.measurementTime }
            .filter {
                now - Instant.fromEpochMilliseconds(it.value.measurementTime) <= maxHistoryDuration
            }.take(maxHistorySize)
            .associate { it.toPair() }
            .toPersistentMap()
        nibpMeasurements.update {
            newMeasurements
        }
        logger.d {
            "added nibp measurement to list: measurementTime = ${measurement.measurementTime}, " +
                "nibpMeasurementTimeList = ${newMeasurements.values.map { it.measurementTime }} "
        }
    }

    /**
     * The calls inside resolve to each data class's own copy, because member functions win over
     * this extension. This lets callers change only the favorite flag without checking the
     * variant.
     */
    private fun NibpMeasurementChartData.copy(isFavorite: Boolean = this.isFavorite): NibpMeasurementChartData =
        when (this) {
            is NibpMeasurementChartData.Loaded -> copy(isFavorite = isFavorite)
            is NibpMeasurementChartData.NoData -> copy(isFavorite = isFavorite)
            is NibpMeasurementChartData.Loading -> copy(isFavorite = isFavorite)
        }

    /**
     * The local flags change first so the UI updates at once. The time is read afterwards in the
     * coroutine; a null or unknown id saves a null time. A failed save is logged and the local
     * flags stay as set.
     */
    override fun setFavoriteNibpResult(id: Uuid?) {
        logger.d { "setting favorite nibp measurement to id $id. CurrentChartMode: ${currentNibpChartMode.value}" }
        setFavoriteNibpResultLocal(id)
        scope.launch {
            try {
                val measurementTime = nibpMeasurements.value[id]?.measurementTime
                repo.saveNibpRecordFavoriteMeasurement(
                    recordId = recordId,
                    measurementTime = measurementTime
                ).getOrThrow()
            } catch (e: Exception) {
                logger.e(e) { "Failed to set this measurement as favorite" }
            }
        }
    }

    /**
     * Changes only the favorite flags shown here; nothing is saved to the record.
     */
    override fun setFavoriteNibpResultLocal(id: Uuid?) {
        // Marks only the entry whose id matches. A null id clears every flag.
        nibpMeasurements.update { measurements ->
            measurements.mapValues { (resultId, measurement) ->
                measurement.copy(isFavorite = resultId == id)
            }.toPersistentMap()
        }
        selectedNibpMeasurement.update {
            // Takes the flag from the map just updated. A selection no longer in the map gets
            // false.
            it?.copy(isFavorite = nibpMeasurements.value[it.resultId]?.isFavorite ?: false)
        }
    }

    override fun deleteNibpMeasurement(id: Uuid) {
        // Unknown ids are ignored. If the measurement being deleted is under review, the chart
        // switches to History before removal.
        val measurement = nibpMeasurements.value[id] ?: return
        val reviewChartMode = currentNibpChartMode.value as? NibpChartMode.Review
        if (reviewChartMode?.measurement?.resultId == id) {
            changeCurrentChartToHistory()
        }
        // The entry leaves the map first, then the cache, then the repository, all inside one
        // coroutine.
        scope.launch {
            logger.d { "deleting nibp measurement with id $id; current measurements: ${nibpMeasurements.value.keys}" }
            nibpMeasurements.update {
                it.remove(measurement.resultId)
            }
            logger.d { "deleted nibp measurement with id $id; current measurements: ${nibpMeasurements.value.keys}" }
            fullDataCache?.removeMeasurement(measurement.measurementTime)
            repo.deleteNibpResult(measurement.resultId)
        }
    }

    override fun changeCurrentChartToReview(id: Uuid) {
        logger.d { "opening review chart for nibp measurement id $id. CurrentChartMode: ${currentNibpChartMode.value}" }
        val reviewChartMode = currentNibpChartMode.value as? NibpChartMode.Review
        // Reopening the measurement already under review changes nothing, and an id not in the map
        // is ignored.
        if (reviewChartMode?.measurement?.resultId == id) {
            return
        }
        val measurement = nibpMeasurements.value[id]
        if (measurement != null) {
            logger.d { "updating currentChartMode to Review for nibp measurement id $id" }
            // The selection starts as Loading with the known summary so the review can show
            // something before the full data arrives.
            selectedNibpMeasurement.update {
                NibpMeasurementChartData.Loading(
                    resultId = measurement.resultId,
                    summary = measurement.summary,
                    isFavorite = measurement.isFavorite
                )
            }
            scope.launch {
                // Full data comes from the in-memory cache first, then from the database
                val fullData = fromMemoryOrNull(measurement) ?: fromDbOrNull(measurement)
                selectedNibpMeasurement.update {
                    // Leaves the selection alone if another review was opened meanwhile, so a slow
                    // load cannot overwrite a newer choice.
                    if (it?.resultId != measurement.resultId) {
                        it
                    } else if (fullData != null) {
                        NibpMeasurementChartData.Loaded(
                            resultId = measurement.resultId,
                            summary = fullData.toSummary(),
                            isFavorite = measurement.isFavorite,
                            chartData = fullData.toOscillometryChart(downsamplingFactor = 60)
                        )
                    } else {
                        NibpMeasurementChartData.NoData(
                            resultId = measurement.resultId,
                            summary = measurement.summary,
                            isFavorite = measurement.isFavorite
                        )
                    }
                }
            }
            // Set after the selection so that combine sees a non-null selection for this id.
            _currentNibpChartSource.update {
                NibpChartModeSource.Review(id)
            }
        }
    }

    override fun changeCurrentChartToHistory() {
        _currentNibpChartSource.update {
            NibpChartModeSource.History
        }
    }

    override fun changeCurrentChartToOnline() {
        _currentNibpChartSource.update { NibpChartModeSource.Online }
    }

    /**
     * Clears the shared cache and cancels scope, which stops pending loads, saves and the results
     * collector.
     */
    override fun dispose() {
        fullDataCache?.clear()
        scope.cancel()
    }

    /**
     * Looks up the cache by measurement time, the same key the cache uses for timestamps.
     */
    private fun fromMemoryOrNull(measurement: NibpMeasurementChartData): NibpCalculatorOutput.Success? {
        val fromCache = fullDataCache?.fullCache?.value?.get(
            measurement.measurementTime
        )
        return fromCache
    }

    private suspend fun fromDbOrNull(measurement: NibpMeasurementChartData): NibpCalculatorOutput.Success? {
        // Runs the load on the io dispatcher. getOrNull turns a failure into null, which the
        // caller treats as NoData.
        val fromDb = withContext(AppDispatchers.io) {
            repo.loadNibpMeasurementOrNull(
                recordId = recordId,
                timestamp = measurement.measurementTime,
                nibpCalculator = nibpCalculator
            ).getOrNull()
        }
        return fromDb
    }

    private fun getNibpSummaries(
        measurements: Map<Uuid, NibpMeasurementChartData>,
    ): List<NibpMeasurementSummary> {
        // An empty map falls back to now, which makes the returned list empty.
        val last = measurements.values.maxOfOrNull {
            it.measurementTime
        }?.let {
            Instant.fromEpochMilliseconds(it)
        } ?: Clock.System.now()
        // Keeps only summaries strictly within eight hours before the newest measurement, in map
        // order. With the newest at 12:00, an entry at 04:00 is dropped and one at 04:01 is kept.
        return measurements.values
            .filter {
                Instant.fromEpochMilliseconds(it.measurementTime) > (last - 8.toDuration(DurationUnit.HOURS))
            }
            .map { measurement ->
                measurement.summary
            }
    }
}
