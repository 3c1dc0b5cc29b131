/*
 * Replaces the heart-rate entries among the view model's selected report parameters with newly
 * formatted minimum, mean and maximum values. It first builds one Other parameter for each type in
 * hrSuggestedList, formatting each value through the view model. It then drops every Other
 * parameter flagged isHRSuggested and appends the new entries, keeping Complex and Custom
 * parameters.
 */
package vet.inpulse.app.analysis.ecg.viewModels.report.conclusion

import kotlinx.coroutines.flow.update
import vet.inpulse.app.shared.analysis.ecg.data.hrSuggestedList
import vet.inpulse.app.shared.analysis.ecg.data.isHRSuggested
import vet.inpulse.core.models.model.EcgReportParameter
import vet.inpulse.core.models.model.OtherEcgReportParameterType

/**
 * Обновляет HR параметры report.
 *
 * Удаляет существующие HR параметры и добавляет новые с переданными значениями.
 */
internal class SelectedHeartRateParametersUpdate(
    private val viewModel: EcgAnalysisReportConclusionViewModelImpl,
) {

    /**
     * Выполняет обновление HR параметров.
     *
     * @param minHR минимальный ЧСС.
     * @param meanHR средний ЧСС.
     * @param maxHR максимальный ЧСС.
     */
    suspend operator fun invoke(minHR: Int, meanHR: Int, maxHR: Int) {
        // Any type in hrSuggestedList other than the three HR types gets a null value, which is
        // still passed to the formatter.
        val hrParameters = OtherEcgReportParameterType.hrSuggestedList.map { parameterType ->
            val value = when (parameterType) {
                // For example, a minHR of 60 is formatted from 60.0f.
                OtherEcgReportParameterType.HR_MINIMUM -> minHR.toFloat()
                OtherEcgReportParameterType.HR_MEAN -> meanHR.toFloat()
                OtherEcgReportParameterType.HR_MAXIMUM -> maxHR.toFloat()
                else -> null
            }

            val valueFormatted = viewModel.getReportAnalysisParameterValueFormattedByType(
                parameterType = parameterType,
                value = value,
            )

            EcgReportParameter.V1.Other(
                parameterType = parameterType,
                valueFormatted = valueFormatted,
                note = null,
            )
        }

        // The new HR entries end up after all kept parameters, so they move to the end of the
        // list.
        viewModel.selectedAnalysisParameters.update { parameters ->
            parameters
                .filter { parameter ->
                    when (parameter) {
                        // Пропускаем HR параметры, так как мы добавляем их снова.
                        is EcgReportParameter.V1.Other -> !parameter.isHRSuggested
                        is EcgReportParameter.V1.Complex -> true
                        is EcgReportParameter.V1.Custom -> true
                    }
                }
                .plus(hrParameters)
        }
    }
}
