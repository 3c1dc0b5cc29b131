/*
 * Backs the ECG report conclusion screen. It passes comments, conclusion, selected parameters,
 * phrase bank and cardiologist through from the service, and builds parameter lists and tables
 * from the morphology analysis managers keyed by analysis number. Four coroutines started in init
 * on the given scope keep the derived state current: the per-lead values table, the
 * selected-analysis parameter list, the heart-rate entries in that list, and the favorites table.
 * The selection value 0 means the average over all managers, and any other value picks one manager
 * by key. User actions are forwarded to the service, and the derived flows update when the
 * service's flows emit.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlin.math.roundToInt
import kotlin.uuid.Uuid
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import vet.inpulse.app.analysis.ecg.services.EcgAnalysisService
import vet.inpulse.app.analysis.ecg.utils.EcgAnalysisModules
import vet.inpulse.app.analysis.ecg.viewModels.DefaultEcgAnalysisChangeModuleRequester
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisChangeModuleRequester
import vet.inpulse.app.analysis.ecg.viewModels.EcgAnalysisViewModelNotifications
import vet.inpulse.app.analysis.ecg.viewModels.morphology.EcgMorphologyAnalysisManager
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisSource
import vet.inpulse.app.shared.analysis.ecg.data.EcgReportParameterTableData
import vet.inpulse.app.shared.analysis.ecg.data.ecgReportParameterType
import vet.inpulse.app.shared.analysis.ecg.data.isHRSuggested
import vet.inpulse.app.shared.analysis.ecg.data.isOther
import vet.inpulse.app.shared.analysis.ecg.data.isSuggested
import vet.inpulse.app.shared.analysis.ecg.data.isTParameter
import vet.inpulse.app.shared.analysis.ecg.data.getSuggestedList
import vet.inpulse.app.shared.utils.combineAndCollect
import vet.inpulse.app.shared.utils.DefaultNotificationProducer
import vet.inpulse.app.shared.utils.NotificationProducer
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.EcgReportParameterType
import vet.inpulse.core.models.model.OtherEcgReportParameterType
import vet.inpulse.core.models.phraseBank.PhraseBankItem

/**
 * Notifications and module-change requests are delegated to the given producers. Every stateIn and
 * init coroutine runs in the passed scope, so cancelling that scope stops all derived updates.
 */
internal class EcgAnalysisReportConclusionViewModelImpl(
    private val service: EcgAnalysisService,
    private val scope: CoroutineScope,
    notificationProducer: NotificationProducer<EcgAnalysisViewModelNotifications> = DefaultNotificationProducer(),
    changeModuleRequester: EcgAnalysisChangeModuleRequester = DefaultEcgAnalysisChangeModuleRequester(),
) : EcgAnalysisReportConclusionViewModel,
    NotificationProducer<EcgAnalysisViewModelNotifications> by notificationProducer,
    EcgAnalysisChangeModuleRequester by changeModuleRequester {

    override val comments: StateFlow<String> = service.ecgReportComments
    override val conclusion: StateFlow<String> = service.ecgReportConclusion

    /**
     * Flattens the service's keyed selection into a list in the map's iteration order, dropping
     * the keys. Eagerly starts collecting at construction, and the list is empty until the first
     * emission.
     */
    override val selectedReportParameters: StateFlow<List<EcgReportParameter>> =
        service.ecgReportSelectedParameters
            .map { parameters -> parameters.values.toList() }
            .stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Overwritten by selectParameter and selectAllSuggestedParameters; nothing in this class ever
     * clears it.
     */
    override val suggestedReportParametersToAnimate: MutableStateFlow<List<EcgReportParameterType>> =
        MutableStateFlow(emptyList())

    /**
     * The keys of the managers map. The second init coroutine uses its first entry as the default
     * selection.
     */
    override val analysesNumbers: StateFlow<List<Int>> = service.morphologyAnalysesManagers
        .map { managers -> managers.keys.toList() }
        .stateIn(scope, SharingStarted.Eagerly, emptyList())
    /**
     * Stays null until the init coroutine picks the first analysis number or the user picks one; 0
     * selects the averaged values.
     */
    override val selectedAnalysis = MutableStateFlow<Int?>(null)
    /**
     * Has two writers: updateReportConclusionParameters replaces the analysis values, and the
     * heart-rate coroutine replaces only the HR entries at the front.
     */
    override val selectedAnalysisParameters = MutableStateFlow<List<EcgReportParameter>>(emptyList())

    /**
     * Selection for the values table, kept apart from selectedAnalysis; 0 also means averaged
     * here.
     */
    override val analysesParametersTableSelectedAnalysis = MutableStateFlow<Int?>(null)
    override val analysesParametersTableData =
        MutableStateFlow<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Value>>>(emptyList())

    override val favoriteParametersTableData =
        MutableStateFlow<List<EcgReportParameterTableData<EcgReportParameterTableData.Parameter.Favorite>>>(emptyList())

    override val phraseBankList: StateFlow<List<PhraseBankItem.V2>> = service.reportPhraseBankList
    /**
     * Lazily waits for the first subscriber before collecting, so the value is null until then and
     * whenever no laudist is set.
     */
    override val cardiologistId: StateFlow<Uuid?> = service.laudist
        .map { laudist -> laudist?.id }
        .stateIn(scope, SharingStarted.Lazily, null)

    override val cardiologistName: StateFlow<String> = service.laudist
        .map { laudist -> laudist?.name.orEmpty() }
        .stateIn(scope, SharingStarted.Lazily, "")
    override val analysisSource: EcgAnalysisSource = service.ecgAnalysisRepository.type

    /**
     * Once true, a null selectedAnalysis is no longer replaced by the first analysis number.
     */
    private var reportConclusionUserAlreadySelectAnalysis: Boolean = false
    /**
     * Same role as the flag above, for analysesParametersTableSelectedAnalysis.
     */
    private var reportConclusionUserAlreadySelectParametersTableAnalysis: Boolean = false

    init {
        scope.launch {
            var observerAnalysesManagersJob: Job? = null
            // The block receives the table selection, the managers map and the record leads. It
            // keeps a reference to the single inner job that watches the managers' parameter
            // flows.
            combineAndCollect(
                analysesParametersTableSelectedAnalysis,
                service.morphologyAnalysesManagers,
                service.recordLeads,
            ) { tableSelectedAnalysis, managers, leads ->
                if (tableSelectedAnalysis == null && !reportConclusionUserAlreadySelectParametersTableAnalysis) {
                    // Writing the selection feeds a new value back into the first source, so the
                    // table is then built for that key rather than for null.
                    managers.keys.firstOrNull()?.let { first -> analysesParametersTableSelectedAnalysis.update { first } }
                }
                // Cancelling first keeps only one collector alive. An old job would otherwise keep
                // writing rows for a stale selection or stale managers map.
                observerAnalysesManagersJob?.cancel()
                // Rebuild the table whenever any manager's parameters change
                observerAnalysesManagersJob = launch {
                    // Any emission from any manager rebuilds the whole table. With an empty
                    // managers map the merged flow emits nothing, so the table keeps its previous
                    // rows.
                    managers.values.map { it.parameters }.merge().collect {
                        // Uses the selection captured when this job was launched. A null selection
                        // or a key missing from the map gives an empty list, and every lead row
                        // then has no values.
                        val parameters = if (tableSelectedAnalysis == 0) {
                            mapToEcgReportParametersAveraged(managers, leads)
                        } else {
                            managers[tableSelectedAnalysis]?.let { mapToEcgReportParameters(it, leads) } ?: emptyList()
                        }
                        // One row per record lead. Only Complex parameters of that lead are kept,
                        // so the lead-less P and QRS axis entries never appear in this table.
                        analysesParametersTableData.update {
                            leads.map { lead ->
                                EcgReportParameterTableData(
                                    lead,
                                    parameters
                                        .filterIsInstance<EcgReportParameter.V1.Complex>()
                                        .filter { it.lead == lead }
                                        .map { EcgReportParameterTableData.Parameter.Value(it.parameterType, it.value) },
                                )
                            }
                        }
                    }
                }
            }
        }
        // favoriteParametersTableData is a source only so that the block re-runs when favorites
        // change; its value is ignored, and the current favorites are read from the service
        // instead.
        scope.launch {
            var observerAnalysesManagersJob: Job? = null
            combineAndCollect(
                selectedAnalysis,
                service.morphologyAnalysesManagers,
                favoriteParametersTableData,
                analysesNumbers,
            ) { currentSelectedAnalysis, managers, _, numbers ->
                if (currentSelectedAnalysis == null && !reportConclusionUserAlreadySelectAnalysis) {
                    // Defaults to the first entry of analysesNumbers, which is the first key of
                    // the managers map.
                    numbers.firstOrNull()?.let { first -> selectedAnalysis.update { first } }
                }
                observerAnalysesManagersJob?.cancel()
                // Replaces the previous watcher for the same reason as in the table coroutine.
                // Each emission recomputes the list with the selection and managers captured here.
                observerAnalysesManagersJob = launch {
                    managers.values.map { it.parameters }.merge().collect {
                        updateReportConclusionParameters(
                            currentSelectedAnalysis,
                            managers,
                            service.reportAnalysisFavoriteParameters.value,
                        )
                    }
                }
            }
        }
        // Builds three lead-less Other entries from the minimum, mean and maximum heart rates,
        // each rounded to a whole number by the formatter; a null rate stays null.
        scope.launch {
            combineAndCollect(
                service.hrvMinimumHeartRate,
                service.hrvMeanHeartRate,
                service.hrvMaximumHeartRate,
            ) { minimum, mean, maximum ->
                val heartRateParameters = listOf(
                    OtherEcgReportParameterType.HR_MINIMUM to minimum?.toFloat(),
                    OtherEcgReportParameterType.HR_MEAN to mean?.toFloat(),
                    OtherEcgReportParameterType.HR_MAXIMUM to maximum?.toFloat(),
                ).map { (type, value) ->
                    EcgReportParameter.V1.Other(
                        type,
                        getReportAnalysisParameterValueFormattedByType(type, value),
                        null,
                    )
                }
                // Drops every earlier HR-suggested Other entry and puts the fresh three first.
                // Example: [old HR min, old HR mean, old HR max, AMP_R II] becomes [new min, new
                // mean, new max, AMP_R II].
                selectedAnalysisParameters.update { parameters ->
                    heartRateParameters + parameters.filterNot {
                        it is EcgReportParameter.V1.Other && it.parameterType.isHRSuggested
                    }
                }
            }
        }
        // Builds a favorites table with one row per lead, each row listing every complex parameter
        // type. A lead missing from the favorites map gets all flags false.
        scope.launch {
            combineAndCollect(
                service.reportAnalysisFavoriteParameters,
                service.recordLeads,
            ) { favoriteParameters, leads ->
                favoriteParametersTableData.update {
                    // Uses the record leads, not the favorites map keys, so the row order and
                    // count follow the recording.
                    leads.map { lead ->
                        val favorites = favoriteParameters[lead].orEmpty()
                        EcgReportParameterTableData(
                            lead,
                            EcgComplexParameterType.entries.map { type ->
                                EcgReportParameterTableData.Parameter.Favorite(type, type in favorites)
                            },
                        )
                    }
                }
            }
        }
    }

    /**
     * Rebuilds selectedAnalysisParameters for one selection. HR entries from the current list are
     * kept, fresh analysis values are added, and parameters the favorites don't include are
     * dropped.
     */
    internal fun updateReportConclusionParameters(
        selectedAnalysis: Int?,
        managers: Map<Int, EcgMorphologyAnalysisManager>,
        favoriteParameters: Map<EcgLead, List<EcgReportParameterType>>,
    ) {
        // Read before the update so that the HR entries written by the heart-rate coroutine
        // survive this rebuild.
        val suggestedParameters = selectedAnalysisParameters.value
        val params =
            when {
                // Selection 0 averages over every manager. Any other non-null key uses that one
                // manager, and a missing key or null selection yields no analysis values.
                selectedAnalysis == 0 -> mapToEcgReportParametersAveraged(
                    managers = managers,
                    leads = service.recordLeads.value,
                )

                selectedAnalysis != null ->
                    managers[selectedAnalysis]?.let { manager ->
                        mapToEcgReportParameters(
                            manager = manager,
                            leads = service.recordLeads.value,
                        )
                    } ?: emptyList()

                else -> emptyList()
            }
        // Example: [HR min, HR mean, HR max, AMP_R II, P_AXIS] keeps only the three HR entries,
        // then adds the newly computed params. The old Complex and axis values are replaced, not
        // duplicated.
        val allNewParameters = suggestedParameters.filter {
            when (it) {
                is EcgReportParameter.V1.Complex -> false
                is EcgReportParameter.V1.Other -> it.parameterType.isHRSuggested
                is EcgReportParameter.V1.Custom -> false
            }
        } + params
        // remove favorite parameters if not checked to add
        val filteredNewParameters = allNewParameters.filter {
            // Parameters for which isOther() is false always pass. The others are kept only if
            // their type is in that lead's favorites.
            if (it.isOther()) {
                val lead = when (it) {
                    is EcgReportParameter.V1.Complex -> it.lead
                    is EcgReportParameter.V1.Other -> it.lead
                    is EcgReportParameter.V1.Custom -> null
                } ?: return@filter true
                val favoriteParams = favoriteParameters[lead]
                val type = when (it) {
                    is EcgReportParameter.V1.Complex -> it.parameterType
                    is EcgReportParameter.V1.Other -> it.parameterType
                    is EcgReportParameter.V1.Custom -> null
                }
                // A lead absent from the favorites map gives null, which compares false, so that
                // parameter is dropped.
                favoriteParams?.contains(type) == true
            } else {
                true
            }
        }
        selectedAnalysisParameters.update { filteredNewParameters }
    }

    /**
     * For each record lead, averages every complex value across all managers, then averages the P
     * and QRS axes the same way. The lead-less axis entries come after all per-lead entries. No
     * managers means an empty result.
     */
    internal fun mapToEcgReportParametersAveraged(
        managers: Map<Int, EcgMorphologyAnalysisManager>,
        leads: Set<EcgLead>,
    ): List<EcgReportParameter> {
        val axisParametersValuesByManagers = managers.values.map {
            mapToReportAxisParametersValues(it)
        }
        val axisAveragesValues = mapToReportAverageComplexParametersValues(axisParametersValuesByManagers)
        val complexParameters = leads.map { lead ->
            val complexParametersValuesByManagers = managers.values.map { mapToReportComplexParametersValues(it, lead) }
            val averagesValues = mapToReportAverageComplexParametersValues(complexParametersValuesByManagers)
            mapToEcgReportParameters(averagesValues, lead)
        }
        return complexParameters.flatten() + mapToEcgReportParameters(axisAveragesValues, lead = null)
    }

    /**
     * Groups values by type across the maps and takes the mean, counting a null as 0f. Example:
     * AMP_R values 1.2, null and 0.6 give (1.2 + 0 + 0.6) / 3 = 0.6. A type appears only if at
     * least one map has it.
     */
    private fun mapToReportAverageComplexParametersValues(
        maps: List<Map<EcgReportParameterType, Float?>>,
    ): Map<EcgReportParameterType, Float> {
        val parametersMapByType = mutableMapOf<EcgReportParameterType, MutableList<Float>>()
        maps.forEach { parametersMap ->
            parametersMap.forEach { (parameterType, value) ->
                parametersMapByType.getOrPut(parameterType) { mutableListOf() }.add(value ?: 0f)
            }
        }
        // average() on Float returns Double, so the result is narrowed back to Float. Insertion
        // order follows first appearance across the maps.
        return parametersMapByType.mapValues { it.value.average().toFloat() }
    }

    /**
     * Single-manager version of the averaged mapping, with the same output order: per-lead Complex
     * entries first, then the two axis entries with a null lead.
     */
    private fun mapToEcgReportParameters(
        manager: EcgMorphologyAnalysisManager,
        leads: Set<EcgLead>,
    ): List<EcgReportParameter> {
        val complexParameters = leads.map { lead ->
            val parametersValues = mapToReportComplexParametersValues(manager, lead)
            mapToEcgReportParameters(parametersValues, lead)
        }.flatten()
        val axisParametersValues = mapToReportAxisParametersValues(manager)
        val axisParameters = mapToEcgReportParameters(axisParametersValues, null)
        return complexParameters + axisParameters
    }

    /**
     * Always yields an entry for every complex type. The value is null when the manager has no
     * parameters for this lead or lacks that field.
     */
    private fun mapToReportComplexParametersValues(
        manager: EcgMorphologyAnalysisManager,
        lead: EcgLead,
    ): Map<EcgReportParameterType, Float?> {
        val leadParameters = manager.parameters.value[lead]
        return EcgComplexParameterType.entries.associate {
            // The when must cover every enum entry, so adding a new complex type fails compilation
            // here until it is mapped.
            it to when (it) {
                EcgComplexParameterType.AMP_P -> leadParameters?.pAmp
                EcgComplexParameterType.AMP_Q -> leadParameters?.qAmp
                EcgComplexParameterType.AMP_R -> leadParameters?.rAmp
                EcgComplexParameterType.AMP_S -> leadParameters?.sAmp
                EcgComplexParameterType.AMP_T -> leadParameters?.tAmp
                EcgComplexParameterType.REF_P -> leadParameters?.pRef
                EcgComplexParameterType.REF_QRS -> leadParameters?.qrsRef
                EcgComplexParameterType.REF_T -> leadParameters?.tRef
                EcgComplexParameterType.DUR_P -> leadParameters?.pDuration
                EcgComplexParameterType.DUR_T -> leadParameters?.tDuration
                EcgComplexParameterType.DUR_QRS -> leadParameters?.qrsDuration
                EcgComplexParameterType.INT_QT -> leadParameters?.qtInterval
                EcgComplexParameterType.INT_QT_C -> leadParameters?.qtcInterval
                EcgComplexParameterType.SEG_ST -> leadParameters?.stSegment
                EcgComplexParameterType.INT_PR -> leadParameters?.pqInterval
                EcgComplexParameterType.SEG_PR -> leadParameters?.pqSegment
                EcgComplexParameterType.BASELINE -> leadParameters?.baseline
                EcgComplexParameterType.GAP_ST -> leadParameters?.stGap
                EcgComplexParameterType.INTEGRAL_T -> leadParameters?.tIntegral
            }
        }
    }

    /**
     * Axes come from the whole manager rather than from a lead, which is why callers pair them
     * with a null lead.
     */
    private fun mapToReportAxisParametersValues(
        manager: EcgMorphologyAnalysisManager,
    ): Map<EcgReportParameterType, Float?> {
        val complexAxis = manager.complexAxis.value
        return mapOf(
            OtherEcgReportParameterType.P_AXIS to complexAxis.pDegree,
            OtherEcgReportParameterType.QRS_AXIS to complexAxis.qrsDegree,
        )
    }

    /**
     * Wraps each value in the model type matching its parameter type. Any other implementation of
     * EcgReportParameterType throws IllegalStateException.
     */
    private fun mapToEcgReportParameters(
        values: Map<EcgReportParameterType, Float?>,
        lead: EcgLead?,
    ): List<EcgReportParameter> {
        return values.map { (parameterType, parameterValue) ->
            val valueFormatted = getReportAnalysisParameterValueFormattedByType(
                parameterType = parameterType,
                parameterValue = parameterValue,
            )
            when (parameterType) {
                is EcgComplexParameterType ->
                    EcgReportParameter.V1.Complex(
                        parameterType,
                        valueFormatted,
                        lead,
                    )

                is OtherEcgReportParameterType ->
                    EcgReportParameter.V1.Other(
                        parameterType,
                        valueFormatted,
                        lead,
                    )

                else -> error("The parameter should be EcgComplexParameterType or OtherEcgReportParameterType")
            }
        }
    }

    /**
     * Amplitude, reference, baseline, ST gap and T integral values are formatted with precision 2.
     * Durations, intervals, segments, heart rates and axes are rounded to an Int first, with ties
     * toward positive infinity, so 81.5 becomes 82 and -12.5 becomes -12.
     */
    internal fun getReportAnalysisParameterValueFormattedByType(
        parameterType: EcgReportParameterType,
        parameterValue: Float?,
    ): String {
        val precision = 2
        return when (parameterType) {
            is EcgComplexParameterType -> when (parameterType) {
                EcgComplexParameterType.AMP_P,
                EcgComplexParameterType.AMP_Q,
                EcgComplexParameterType.AMP_R,
                EcgComplexParameterType.AMP_S,
                EcgComplexParameterType.AMP_T,
                EcgComplexParameterType.GAP_ST,
                EcgComplexParameterType.INTEGRAL_T,
                EcgComplexParameterType.REF_P,
                EcgComplexParameterType.REF_QRS,
                EcgComplexParameterType.REF_T,
                EcgComplexParameterType.BASELINE,
                -> parameterValue.formatAsStringOrDashIfNull(precision = precision)

                // roundToInt throws IllegalArgumentException for a NaN value.
                EcgComplexParameterType.DUR_P,
                EcgComplexParameterType.DUR_T,
                EcgComplexParameterType.DUR_QRS,
                EcgComplexParameterType.INT_QT,
                EcgComplexParameterType.INT_QT_C,
                EcgComplexParameterType.SEG_ST,
                EcgComplexParameterType.INT_PR,
                EcgComplexParameterType.SEG_PR,
                -> parameterValue?.roundToInt().formatAsStringOrDashIfNull()
            }

            is OtherEcgReportParameterType -> when (parameterType) {
                OtherEcgReportParameterType.HR_MINIMUM,
                OtherEcgReportParameterType.HR_MEAN,
                OtherEcgReportParameterType.HR_MAXIMUM,
                OtherEcgReportParameterType.P_AXIS,
                OtherEcgReportParameterType.QRS_AXIS,
                -> parameterValue?.roundToInt().formatAsStringOrDashIfNull()

                // No mapping in this class emits T symmetry or T polarity, so only an outside
                // caller passing them reaches these throws.
                OtherEcgReportParameterType.T_SYMMETRY -> error("parameter shouldn't be T symmetry")
                OtherEcgReportParameterType.T_POLARITY -> error("parameter shouldn't be T polarity")
            }

            else -> error("The parameter should be ECG complex parameter type or other ECG report parameter type")
        }
    }

    /**
     * Sets the flag before the value, so later null states are no longer auto-replaced with the
     * first analysis.
     */
    override fun updateSelectedAnalysis(analysis: Int) {
        reportConclusionUserAlreadySelectAnalysis = true
        selectedAnalysis.update { analysis }
    }

    override fun selectParameter(parameter: EcgReportParameter) {
        service.selectEcgReportParameter(parameter)
        // Replaces the animation list with just this type. The `!!` throws if a suggested
        // parameter has no report parameter type.
        if (parameter.isSuggested()) {
            suggestedReportParametersToAnimate.update { listOf(parameter.ecgReportParameterType!!) }
        }
    }

    override fun deselectParameter(parameter: EcgReportParameter) {
        // The service keys the selection by position, so every entry equal to this parameter is
        // removed by its key.
        service.ecgReportSelectedParameters.value
            .filterValues { it == parameter }
            .keys
            .forEach(service::removeEcgReportSelectedParameter)
    }

    /**
     * Selects every suggested entry in the current list that is neither HR nor T.
     */
    override fun selectAllSuggestedParameters() {
        selectedAnalysisParameters.value
            .filter { it.isSuggested() && !it.isHRSuggested() && !it.isTParameter() }
            .forEach(service::selectEcgReportParameter)
        // The animation list comes from the full suggested type list, not from what was actually
        // selected, ordered by enum ordinal. The cast throws ClassCastException for any type that
        // is not an enum.
        suggestedReportParametersToAnimate.update {
            EcgReportParameterType.getSuggestedList()
                .filter { !it.isHRSuggested() && !it.isTParameter() }
                .sortedBy { (it as Enum<*>).ordinal }
        }
    }

    /**
     * Forwards every current entry for which isOther() holds. Whether repeats create duplicate
     * selections is up to the service.
     */
    override fun addAllOtherParameters() {
        selectedAnalysisParameters.value
            .filter { it.isOther() }
            .forEach(service::selectEcgReportParameter)
    }

    override fun updateLaudistId(laudistId: Uuid?) {
        service.updateLaudistId(laudistId)
    }

    override fun updateComments(comments: String) {
        service.updateEcgReportComments(comments)
    }

    override fun updateConclusion(conclusion: String) {
        service.updateEcgReportConclusion(conclusion)
    }

    override fun insertSelectedPhraseIdToConclusion(phraseId: Uuid) {
        service.insertSelectedPhraseIdToConclusion(phraseId)
    }

    override fun insertSelectedPhraseIdToComments(phraseId: Uuid) {
        service.insertSelectedPhraseIdToComments(phraseId)
    }

    override fun updateSelectedParameter(parameterKey: Int?, parameter: EcgReportParameter) {
        service.updateEcgReportSelectedParameter(parameterKey, parameter)
    }

    override fun removeSelectedParameter(parameterKey: Int) {
        service.removeEcgReportSelectedParameter(parameterKey)
    }

    /**
     * Marks the table selection as user-made so the init coroutine never substitutes the first
     * manager key for it.
     */
    override fun updateAnalysesParametersTableSelectedAnalysis(selectedAnalysis: Int) {
        reportConclusionUserAlreadySelectParametersTableAnalysis = true
        analysesParametersTableSelectedAnalysis.update { selectedAnalysis }
    }

    /**
     * Sends the inverse of the row's current flag, so a favorite becomes unfavorited. The
     * favorites table itself refreshes when the service's favorites flow emits.
     */
    override fun updateSelectAnalysesFavoriteParameter(
        lead: EcgLead,
        parameter: EcgReportParameterTableData.Parameter.Favorite,
    ) {
        service.updateReportAnalysesFavoriteParameter(lead, parameter.type, !parameter.favorite)
    }
}
