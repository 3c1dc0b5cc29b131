/*
 * Gives each ECG analysis module its on-screen label and icon for Compose UI. The title property
 * looks up a localized string resource for each module. Icon picks either a bundled drawable or a
 * Material vector for each module and reuses title as the content description. So Icon reads its
 * string in the same composition it draws in. Both must be called from composable code.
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
 * This is a when expression, so it must cover every module value, and a new module will not
 * compile until it gets a string here. Resolved on each composition, it follows the current
 * locale.
 */
val EcgAnalysisModules.title : String
    @Composable get() = when(this) {
        EcgAnalysisModules.MINI_HOLTER -> stringResource(Res.string.mini_holter)
        EcgAnalysisModules.PARALLEL -> stringResource(Res.string.parallel)
        EcgAnalysisModules.MORPHOLOGY -> stringResource(Res.string.morphology)
        EcgAnalysisModules.HRV -> stringResource(Res.string.hrv_text)
        EcgAnalysisModules.REPORT -> stringResource(Res.string.report)
        EcgAnalysisModules.PDF -> stringResource(Res.string.pdf)
    }

/**
 * When the caller leaves color out, it is read from MaterialTheme at call time, so the tint tracks
 * the active color scheme.
 */
@Composable
fun EcgAnalysisModules.Icon(
    modifier: Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface
) {
    when(this) {
        EcgAnalysisModules.MINI_HOLTER -> {
            // Bundled drawables come from the generated Res class and are loaded as painters.
            Icon(
                painterResource(Res.drawable.mini_holter),
                contentDescription = title,
                modifier = modifier,
                tint = color
            )
        }
        EcgAnalysisModules.PARALLEL -> {
            // PARALLEL and MORPHOLOGY use Material vector icons instead of bundled drawables.
            Icon(
                Icons.Default.StackedLineChart,
                contentDescription = title,
                modifier = modifier,
                tint = color
            )
        }
        EcgAnalysisModules.MORPHOLOGY -> {
            // The AutoMirrored variant flips in right-to-left layouts.
            Icon(
                Icons.AutoMirrored.Filled.ShowChart,
                contentDescription = title,
                modifier = modifier,
                tint = color
            )
        }
        EcgAnalysisModules.HRV -> {
            Icon(
                painterResource(Res.drawable.earthquake),
                contentDescription = title,
                modifier = modifier,
                tint = color
            )
        }
        EcgAnalysisModules.REPORT -> {
            Icon(
                painterResource(Res.drawable.exam_reports),
                contentDescription = title,
                modifier = modifier,
                tint = color
            )
        }
        EcgAnalysisModules.PDF -> {
            Icon(
                painterResource(Res.drawable.pdf),
                contentDescription = title,
                modifier = modifier,
                tint = color
            )
        }
    }
}
