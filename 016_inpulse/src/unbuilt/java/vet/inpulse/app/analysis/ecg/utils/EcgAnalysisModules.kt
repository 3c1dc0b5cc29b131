/*
 * Gives each EcgAnalysisModules entry a localized title and an icon for Compose screens. The title
 * getter loads a string resource, and the Icon composable draws one icon per entry, using that
 * title as its content description. Both must run inside composition because resources are read
 * through the composition. The title getter uses its when as an expression, so a new enum entry
 * won't compile until it gets a branch here.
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
 * The getter is composable because stringResource reads the current locale from composition, so
 * non-composable code can't read this property.
 */
val EcgAnalysisModules.title: String
    @Composable
    get() = when (this) {
        EcgAnalysisModules.MINI_HOLTER -> stringResource(Res.string.mini_holter)
        EcgAnalysisModules.PARALLEL -> stringResource(Res.string.parallel)
        EcgAnalysisModules.MORPHOLOGY -> stringResource(Res.string.morphology)
        EcgAnalysisModules.HRV -> stringResource(Res.string.hrv_text)
        EcgAnalysisModules.REPORT -> stringResource(Res.string.report)
        EcgAnalysisModules.PDF -> stringResource(Res.string.pdf)
    }

/**
 * The color default is taken from the current theme when the function is called, and every branch
 * applies the same modifier and tint.
 */
@Composable
fun EcgAnalysisModules.Icon(modifier: Modifier, color: Color = MaterialTheme.colorScheme.onSurface) {
    when (this) {
        // MINI_HOLTER, HRV, REPORT and PDF draw their icons from drawable resources through
        // painterResource.
        EcgAnalysisModules.MINI_HOLTER -> Icon(
            painter = painterResource(Res.drawable.mini_holter),
            contentDescription = title,
            modifier = modifier,
            tint = color
        )
        // PARALLEL and MORPHOLOGY use built-in Material vectors, which need no generated
        // resources.
        EcgAnalysisModules.PARALLEL -> Icon(
            imageVector = Icons.Default.StackedLineChart,
            contentDescription = title,
            modifier = modifier,
            tint = color
        )
        EcgAnalysisModules.MORPHOLOGY -> Icon(
            imageVector = Icons.AutoMirrored.Filled.ShowChart,
            contentDescription = title,
            modifier = modifier,
            tint = color
        )
        EcgAnalysisModules.HRV -> Icon(
            painter = painterResource(Res.drawable.earthquake),
            contentDescription = title,
            modifier = modifier,
            tint = color
        )
        EcgAnalysisModules.REPORT -> Icon(
            painter = painterResource(Res.drawable.exam_reports),
            contentDescription = title,
            modifier = modifier,
            tint = color
        )
        EcgAnalysisModules.PDF -> Icon(
            painter = painterResource(Res.drawable.pdf),
            contentDescription = title,
            modifier = modifier,
            tint = color
        )
    }
}
