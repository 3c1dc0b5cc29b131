/*
 * Builds chart data for an anesthetic record preview and publishes it through chartPreviewState as
 * Idle, Loading, Success or Failed. A one-shot preview either loads the record by id or takes a
 * record already in memory. Both routes go through buildChartData, which loads the drug list, asks
 * the report builder for chart data and converts temperatures to Fahrenheit when the preference
 * resolves that way. A live preview repeats the same load-and-build cycle in one tracked job at a
 * fixed period, until stopLiveChartPreview cancels it and resets the state to Idle. All work runs
 * on the computation dispatcher inside the screen model scope.
 */
package vet.inpulse.app.shared.viewModels

import cafe.adriel.voyager.core.model.screenModelScope

import kotlin.time.Duration
import kotlin.uuid.Uuid

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.appLogModule
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.resolveUseFahrenheit
import vet.inpulse.core.client.persistence.ClientDataRepository
import vet.inpulse.core.models.model.FullAnestheticRecord
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportChartData
import vet.inpulse.core.models.report.anesthetic_record.AnestheticReportDataBuilder
import vet.inpulse.core.models.utils.celsiusToFahrenheit

/**
 * ViewModel responsable de la génération des données de graphique (preview) dédiées au widget Chart.
 */
class AnestheticReportChartViewModelImpl : AnestheticReportChartViewModel, KoinComponent {

    // Le logger spécifique à ce ViewModel
    private val logger = appLogModule.getLogger("AnestheticReportChartViewModel")

    // Dépendances injectées par Koin
    private val repo: ClientDataRepository by inject()
    private val reportDataBuilder: AnestheticReportDataBuilder by inject()
    private val preferences: AppPreferences by inject()

    /**
     * Holds the running live polling loop. It is null before any live preview starts and after a
     * stop, and it is replaced each time a new live preview starts.
     */
    private var livePreviewJob: Job? = null

    // Flux d'état de la prévisualisation du graphique
    override val chartPreviewState = MutableStateFlow<ChartPreviewState>(ChartPreviewState.Idle)

    /**
     * Déclenche la génération de prévisualisation du graphique pour un record donné.
     * Le résultat (succès / échec) est placé dans [chartPreviewState].
     */
    override fun generateChartPreview(recordId: Uuid) {
        // Ignores the call while any preview is Loading. Live preview also sets Loading, so a
        // one-shot request made before its first result arrives is dropped.
        if (chartPreviewState.value is ChartPreviewState.Loading) return

        chartPreviewState.update { ChartPreviewState.Loading }

        screenModelScope.launch(AppDispatchers.computation) {
            val res = runCatching {
                // The repository returns a Result holding a nullable record. getOrThrow rethrows a
                // load failure, and a null record becomes an IllegalArgumentException, so both
                // cases end as Failed.
                val fullRecord = repo.loadFullAnestheticRecord(recordId).getOrThrow()
                    ?: throw IllegalArgumentException("Record $recordId not found on db (is it persisted?)")
                buildChartData(fullRecord).getOrThrow()
            }

            res.fold(
                onSuccess = { chartData ->
                    chartPreviewState.update { ChartPreviewState.Success(chartData) }
                },
                onFailure = { e ->
                    logger.e(e) { "Error generating chart preview" }
                    chartPreviewState.update { ChartPreviewState.Failed("Error generating preview: ${e.message}") }
                }
            )
        }
    }

    override fun generateChartPreview(fullRecord: FullAnestheticRecord) {
        if (chartPreviewState.value is ChartPreviewState.Loading) return

        chartPreviewState.update { ChartPreviewState.Loading }

        screenModelScope.launch(AppDispatchers.computation) {
            // buildChartData already wraps its own failures in a Result, so no extra runCatching
            // is needed here.
            val res = buildChartData(fullRecord)

            res.fold(
                onSuccess = { chartData ->
                    chartPreviewState.update { ChartPreviewState.Success(chartData) }
                },
                onFailure = { e ->
                    logger.e(e) { "Error generating chart preview" }
                    chartPreviewState.update { ChartPreviewState.Failed("Error generating preview: ${e.message}") }
                }
            )
        }
    }

    override fun generateLiveChartPreview(recordId: Uuid, period: Duration) {
        // Cancels any earlier loop first, so at most one live job tracked here keeps writing to
        // the state.
        livePreviewJob?.cancel()
        chartPreviewState.update { ChartPreviewState.Loading }

        livePreviewJob = screenModelScope.launch(AppDispatchers.computation) {

            while (isActive) {
                val res = runCatching {
                    val fullRecord = repo.loadFullAnestheticRecord(recordId).getOrThrow()
                    // Unlike the one-shot path, a missing record yields null instead of an error.
                    // The state then stays Loading, or keeps the last Success, until the record
                    // appears.
                    if (fullRecord != null) buildChartData(fullRecord).getOrThrow() else null
                }

                // A failure that is a coroutine cancellation is rethrown so the loop stops. Any
                // other failure is logged and shown as Failed, and polling continues on the next
                // round.
                res.fold(
                    onSuccess = { chartData ->
                        if (chartData != null) {
                            chartPreviewState.update { ChartPreviewState.Success(chartData) }
                        }
                    },
                    onFailure = { e ->
                        if (e is CancellationException) throw e
                        logger.e(e) { "Error generating chart preview" }
                        chartPreviewState.update { ChartPreviewState.Failed("Error generating preview: ${e.message}") }
                    }
                )

                // The wait starts after each attempt finishes, so rounds are spaced by the build
                // time plus the period. Cancellation during the wait ends the loop.
                delay(period)
            }
        }
    }

    override fun stopLiveChartPreview() {
        livePreviewJob?.cancel()
        livePreviewJob = null
        // Resets to Idle even when the last state was a Success or a Failed result.
        chartPreviewState.update { ChartPreviewState.Idle }
    }

    /**
     * Construit le modèle de données du graphique à partir du record anesthésique.
     * Applique la conversion Fahrenheit si nécessaire.
     */
    private suspend fun buildChartData(fullRecord: FullAnestheticRecord): Result<AnestheticReportChartData> {
        return runCatching {
            // The unit read here is passed to the builder. Fahrenheit conversion is decided
            // separately afterwards in convertTemperaturesIfNeeded.
            val temperatureUnit = preferences.selectedTemperatureUnit.value

            // A failure to load the drugs is rethrown inside runCatching, so it becomes the Result
            // failure.
            val drugs = repo.loadAllDrugs().getOrThrow()
            val chartData = reportDataBuilder.buildReportChartData(
                fullAnestheticRecord = fullRecord,
                drugList = drugs,
                tempUnit = temperatureUnit
            )

            convertTemperaturesIfNeeded(chartData)
        }
    }

    /**
     * Gère la conversion Fahrenheit si l'utilisateur l'a demandé.
     */
    private fun convertTemperaturesIfNeeded(
        chartData: AnestheticReportChartData,
    ): AnestheticReportChartData {
        val useFahrenheit = resolveUseFahrenheit(preferences.selectedTemperatureUnit.value)
        if (!useFahrenheit) return chartData

        // The when has no else branch, so V1 must be the only variant. Adding another variant will
        // stop this from compiling until it is handled.
        return when (chartData) {
            is AnestheticReportChartData.V1 -> {
                // copy keeps every other field. Only the values of the points in the two
                // temperature lists are converted, and each point keeps its other fields.
                chartData.copy(
                    temperatures1 = chartData.temperatures1.map { it.copy(value = it.value.celsiusToFahrenheit()) },
                    temperatures2 = chartData.temperatures2.map { it.copy(value = it.value.celsiusToFahrenheit()) }
                )
            }
        }
    }
}
