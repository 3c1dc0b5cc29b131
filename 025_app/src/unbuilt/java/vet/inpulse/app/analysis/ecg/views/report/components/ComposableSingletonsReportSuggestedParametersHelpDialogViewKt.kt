/*
 * Holds fixed composable lambdas for a help dialog about suggested report parameters: a centered
 * header title, a back-arrow icon and three pieces of lazy-list item content. Each lambda is a val
 * of a singleton object, so it is created once and the same instance is handed out on every use.
 * The LazyItemScope receivers mean the last three can only run as items of a lazy list. This
 * object does not fix the order in which those items appear.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.heart_rate_text
import zalnenex.app.generated.resources.lead_parameters
import zalnenex.app.generated.resources.suggested_parameters
import zalnenex.app.generated.resources.suggested_parameters_info_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.analysis.ecg.data.hrSuggestedList
import vet.inpulse.core.models.model.OtherEcgReportParameterType

/**
 * Reusable composable content for the suggested parameters help dialog.
 *
 * It provides:
 * 1. The title and the back button icon of the header
 * 2. Descriptive text about suggested parameters
 * 3. A list of suggested heart rate parameters with their explanations
 * 4. The title of the lead parameters section
 */
@Suppress("ktlint:standard:property-naming")
internal object ComposableSingletonsReportSuggestedParametersHelpDialogViewKt {
    /**
     * The title fills the full width so that TextAlign.Center has room to center it. Without
     * fillMaxWidth, a one-line title would be only as wide as its text, and centering would have
     * no visible effect.
     */
    val lambda1211216208: @Composable (() -> Unit) = {
        Text(
            stringResource(Res.string.suggested_parameters),
            modifier = Modifier.fillMaxWidth(),
            textAlign = TextAlign.Center,
        )
    }

    /**
     * The null content description gives this icon no accessibility label of its own.
     */
    val lambda1764996272: @Composable (() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.ArrowBack, null)
    }

    /**
     * This intro text is centered and inset 8dp on each side. It uses bodyMedium, so it reads as
     * body copy under the labelLarge headings below.
     */
    val lambdaMinus1591216337:
            @Composable (LazyItemScope.() -> Unit) = {
        Text(
            stringResource(Res.string.suggested_parameters_info_text),
            modifier = Modifier.fillMaxWidth().padding(horizontal = 8.dp),
            textAlign = TextAlign.Center,
            style = MaterialTheme.typography.bodyMedium,
        )
    }

    /**
     * The horizontal padding comes before fillMaxWidth, so the whole column spans the width while
     * its children are inset 8dp. spacedBy puts 4dp between the heading and each explanation.
     */
    val lambda400300966:
            @Composable (LazyItemScope.() -> Unit) = {
        Column(
            modifier = Modifier.padding(horizontal = 8.dp).fillMaxWidth(),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                stringResource(Res.string.heart_rate_text),
                style = MaterialTheme.typography.labelLarge,
            )
            // Each type in hrSuggestedList gets one explanation, in list order. If the list is
            // empty, only the heart rate heading is shown.
            OtherEcgReportParameterType.hrSuggestedList.forEach { type ->
                customParameterExplanationText(parameterType = type)
            }
        }
    }

    /**
     * This heading has 8dp padding on all four sides and no textAlign. It therefore stays
     * start-aligned, unlike the centered title and intro text.
     */
    val lambdaMinus1442448281:
            @Composable (LazyItemScope.() -> Unit) = {
        Text(
            stringResource(Res.string.lead_parameters),
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            style = MaterialTheme.typography.labelLarge,
        )
    }
}
