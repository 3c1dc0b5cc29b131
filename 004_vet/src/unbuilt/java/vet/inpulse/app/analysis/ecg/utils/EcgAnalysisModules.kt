/*
 * Maps each ECG analysis module to a Compose icon and a localized title, each picked by a when
 * over the enum. Icon passes title as its content description, so the icon and the label always
 * show the same string. Both need a composition context, since they read resources through
 * painterResource and stringResource.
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
 * Tint defaults to the theme's onSurface color; four modules load drawables from generated
 * resources, while PARALLEL and MORPHOLOGY use Material vectors.
 */
@Composable
public fun EcgAnalysisModules.Icon(
    modifier: Modifier,
    color: Color = MaterialTheme.colorScheme.onSurface,
) {
    when (this) {
        EcgAnalysisModules.MINI_HOLTER -> Icon(
            painter = painterResource(Res.drawable.mini_holter),
            contentDescription = title,
            modifier = modifier,
            tint = color,
        )

        EcgAnalysisModules.PARALLEL -> Icon(
            imageVector = Icons.Default.StackedLineChart,
            contentDescription = title,
            modifier = modifier,
            tint = color,
        )

        EcgAnalysisModules.MORPHOLOGY -> Icon(
            imageVector = Icons.AutoMirrored.Filled.ShowChart,
            contentDescription = title,
            modifier = modifier,
            tint = color,
        )

        EcgAnalysisModules.HRV -> Icon(
            painter = painterResource(Res.drawable.earthquake),
            contentDescription = title,
            modifier = modifier,
            tint = color,
        )

        EcgAnalysisModules.REPORT -> Icon(
            painter = painterResource(Res.drawable.exam_reports),
            contentDescription = title,
            modifier = modifier,
            tint = color,
        )

        // Res.drawable.pdf and Res.string.pdf share a name but are separate resources, an image
        // here and text in title.
        EcgAnalysisModules.PDF -> Icon(
            painter = painterResource(Res.drawable.pdf),
            contentDescription = title,
            modifier = modifier,
            tint = color,
        )
    }
}

/**
 * The getter is composable because stringResource resolves text for the current locale during
 * composition, so reading it from non-composable code won't compile.
 */
public val EcgAnalysisModules.title: String
    @Composable get() {
        return when (this) {
            EcgAnalysisModules.MINI_HOLTER -> stringResource(Res.string.mini_holter)
            EcgAnalysisModules.PARALLEL -> stringResource(Res.string.parallel)
            EcgAnalysisModules.MORPHOLOGY -> stringResource(Res.string.morphology)
            // HRV reads the hrv_text key, the only string key here that is not the module's name
            // in lower case.
            EcgAnalysisModules.HRV -> stringResource(Res.string.hrv_text)
            EcgAnalysisModules.REPORT -> stringResource(Res.string.report)
            EcgAnalysisModules.PDF -> stringResource(Res.string.pdf)
        }
    }
