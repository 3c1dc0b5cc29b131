/*
 * Maps each EcgAnalysisModules value to a localized title and an icon for display in Compose. The
 * Icon extension passes title as the content description, so both lookups must stay in step over
 * the same enum constants.
 */
package vet.inpulse.app.analysis.ecg.utils

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ShowChart
import androidx.compose.material.icons.filled.StackedLineChart
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.earthquake
import zalnenex.app.generated.resources.exam_reports
import zalnenex.app.generated.resources.hrv_text
import zalnenex.app.generated.resources.mini_holter
import zalnenex.app.generated.resources.morphology
import zalnenex.app.generated.resources.parallel
import zalnenex.app.generated.resources.pdf
import zalnenex.app.generated.resources.report
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

/**
 * Resolved through stringResource, so it must be read during composition. Because this when is an
 * expression over the enum, adding a constant without a branch here stops the build.
 */
val EcgAnalysisModules.title
    @Composable get() = when (this) {
        EcgAnalysisModules.MINI_HOLTER -> stringResource(Res.string.mini_holter)
        EcgAnalysisModules.PARALLEL -> stringResource(Res.string.parallel)
        EcgAnalysisModules.MORPHOLOGY -> stringResource(Res.string.morphology)
        EcgAnalysisModules.HRV -> stringResource(Res.string.hrv_text)
        EcgAnalysisModules.REPORT -> stringResource(Res.string.report)
        EcgAnalysisModules.PDF -> stringResource(Res.string.pdf)
    }

/**
 * Draws the module's icon, passing the title as the content description. The color is the tint,
 * and it defaults to the theme's onSurface color read at composition time.
 */
@Composable
fun EcgAnalysisModules.Icon(
    modifier: Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    // Some branches load drawables from the generated resources through painterResource, and
    // others use built-in Material vectors. Both kinds go to the matching Icon overload, with
    // color as the fourth positional argument, which is tint.
    when (this) {
        EcgAnalysisModules.MINI_HOLTER -> Icon(
            painterResource(Res.drawable.mini_holter),
            title,
            modifier = modifier,
            color
        )

        EcgAnalysisModules.PARALLEL -> Icon(
            Icons.Default.StackedLineChart,
            title,
            modifier = modifier,
            color
        )
        EcgAnalysisModules.MORPHOLOGY -> Icon(
            Icons.AutoMirrored.Filled.ShowChart,
            title,
            modifier = modifier,
            color
        )
        // HRV is drawn with the earthquake drawable, not one named after the module.
        EcgAnalysisModules.HRV -> Icon(
            painterResource(Res.drawable.earthquake),
            title,
            modifier = modifier,
            color
        )
        EcgAnalysisModules.REPORT -> Icon(
            painterResource(Res.drawable.exam_reports),
            title,
            modifier = modifier,
            color
        )
        EcgAnalysisModules.PDF -> Icon(
            painterResource(Res.drawable.pdf),
            title,
            modifier = modifier,
            color
        )
    }
}
