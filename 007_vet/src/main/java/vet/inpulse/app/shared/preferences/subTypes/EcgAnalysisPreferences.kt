/*
 * Persists three ECG analysis settings: the QTc algorithm by name, the favourite report parameters
 * per lead as a JSON map, and the filter presets as a JSON list. Each interface pairs a StateFlow
 * and setter for implementers with Preferences extensions that decode on read and fall back to a
 * default when the key is absent. The favourite filter preset is not stored on its own; it is
 * derived from the preset list.
 */
package vet.inpulse.app.shared.preferences.subTypes

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.Json
import vet.inpulse.app.shared.analysis.ecg.data.EcgAnalysisFiltersPreset
import vet.inpulse.app.shared.analysis.qtc.QtcCalculatorAlgorithm
import vet.inpulse.app.shared.preferences.AppPreferencesKeys
import vet.inpulse.core.models.model.EcgComplexParameterType
import vet.inpulse.core.models.model.EcgLead

private val json: Json = Json

internal interface EcgAnalysisPreferences {
    val qtcAlgorithm: StateFlow<QtcCalculatorAlgorithm>

    fun setQtcAlgorithm(algorithm: QtcCalculatorAlgorithm)
    /**
     * Written as algorithm.name and read back through QtcCalculatorAlgorithm.parse; with nothing
     * stored, Matsunaga is used.
     */
    val Preferences.qtcAlgorithm: QtcCalculatorAlgorithm
        get() = this[AppPreferencesKeys.qtcAlgorithm]?.let { algo ->
            QtcCalculatorAlgorithm.parse(algo)
        } ?: QtcCalculatorAlgorithm.Matsunaga

    fun MutablePreferences.setQtcAlgorithm(algorithm: QtcCalculatorAlgorithm) {
        this[AppPreferencesKeys.qtcAlgorithm] = algorithm.name
    }
}

internal interface EcgAnalysisFavoriteParametersPreference {
    val ecgAnalysisReportFavoriteParameters: StateFlow<Map<EcgLead, List<EcgComplexParameterType>>>

    fun setEcgAnalysisReportFavoriteParameters(favoriteParameters: Map<EcgLead, List<EcgComplexParameterType>>)
    /**
     * With nothing stored, the map is empty, so no lead has favourite parameters.
     */
    val Preferences.ecgAnalysisReportFavoriteParameters: Map<EcgLead, List<EcgComplexParameterType>>
        get() = this[AppPreferencesKeys.ecgAnalysisReportFavoriteParameters]?.let(json::decodeFromString)
            ?: mapOf()

    fun MutablePreferences.setEcgAnalysisReportFavoriteParameters(favoriteParameters: Map<EcgLead, List<EcgComplexParameterType>>) {
        this[AppPreferencesKeys.ecgAnalysisReportFavoriteParameters] = json.encodeToString(favoriteParameters)
    }
}

internal interface EcgAnalysisFiltersPreference {
    val ecgAnalysisFiltersPresets: StateFlow<List<EcgAnalysisFiltersPreset>>

    val favoriteEcgAnalysisFiltersPreset: StateFlow<EcgAnalysisFiltersPreset?>

    fun setEcgAnalysisFiltersPresets(presets: List<EcgAnalysisFiltersPreset>)
    /**
     * The default list, used only while nothing is stored, holds a NoPreset marked favourite
     * followed by InpulseDefault, so the favourite lookup finds NoPreset first.
     */
    val Preferences.ecgAnalysisFiltersPresets: List<EcgAnalysisFiltersPreset>
        get() = this[AppPreferencesKeys.ecgAnalysisFiltersPresets]?.let(json::decodeFromString)
            ?: listOf(
                EcgAnalysisFiltersPreset.NoPreset(
                    isFavorite = true,
                ),
                EcgAnalysisFiltersPreset.InpulseDefault,
            )

    /**
     * Encodes the whole list, replacing every stored preset; the favourite flag travels inside
     * each preset.
     */
    fun MutablePreferences.setEcgAnalysisFiltersPresets(presets: List<EcgAnalysisFiltersPreset>) {
        this[AppPreferencesKeys.ecgAnalysisFiltersPresets] = json.encodeToString(presets)
    }

    /**
     * The preset of the stored list marked as favourite; a list with none gives a favourite
     * NoPreset.
     */
    val Preferences.favoriteEcgAnalysisFiltersPreset: EcgAnalysisFiltersPreset
        get() = ecgAnalysisFiltersPresets.firstOrNull { it.isFavorite }
            ?: EcgAnalysisFiltersPreset.NoPreset(isFavorite = true)
}
