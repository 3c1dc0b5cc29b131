/*
 * Holds reusable composable lambdas for the heart rate variability analysis screen: a back-arrow
 * icon, a settings icon, section and axis titles, tick labels for chart axes, and the headers that
 * show the selected analysis interval. Each lambda is passed to composableLambdaInstance with a
 * fixed integer key and tracked set to false, then cast back to its plain composable function type
 * so callers can pass it as a content slot. Because they live in an object, each val is built once
 * when the object is first used, and every composition that uses it gets the same instance. No
 * state is shared between the lambdas, and they can be used in any order.
 */
package vet.inpulse.app.analysis.ecg.views.hrv.components

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cancel_icon_description
import zalnenex.app.generated.resources.heart_rate_variability
import zalnenex.app.generated.resources.hrv_text
import zalnenex.app.generated.resources.lorenz
import zalnenex.app.generated.resources.sympathetic_vs_parasympathetic

import io.github.koalaplot.core.pie.LabelConnectorScope

import kotlin.math.roundToInt

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.analysis.ecg.data.EcgHrvAnalysisInterval

// Shared composable lambdas used by the HRV parameters analysis view.
@Suppress("TestFunctionName", "ktlint", "UNCHECKED_CAST")
object `ComposableSingletons$HrvParametersAnalysisViewKt` {

    /**
     * Icon for the back or cancel action; the AutoMirrored variant of ArrowBack is flipped in
     * right-to-left layouts, so the arrow points the way the user reads.
     */
    internal val `lambda$-836111117`: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -836111117,
            tracked = false,
            @Composable {
                // The content description comes from a string resource, so screen readers announce
                // the localized cancel text rather than nothing.
                Icon(
                    imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                    contentDescription = stringResource(Res.string.cancel_icon_description),
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Screen title made of two resources: if heart_rate_variability resolves to A and hrv_text to
     * B, the text reads "A (B)".
     */
    internal val `lambda$-513388141`: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -513388141,
            tracked = false,
            @Composable {
                Text(
                    stringResource(Res.string.heart_rate_variability) +
                        " (${stringResource(Res.string.hrv_text)})",
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Content for an AnimatedContentScope keyed on the selected interval, so changing the interval
     * animates between one header and the next.
     */
    internal val `lambda$-264086346`: @Composable AnimatedContentScope.(EcgHrvAnalysisInterval?) -> Unit =
        composableLambdaInstance(
            key = -264086346,
            tracked = false,
            @Composable fun AnimatedContentScope.(interval: EcgHrvAnalysisInterval?) {
                // A null interval draws nothing, so the animated slot collapses to empty content
                // instead of showing placeholder brackets.
                if (interval != null) {
                    // The bounds are joined through string templates, so they appear in whatever
                    // toString form startTime and endTime have.
                    Text(
                        text = "[${interval.startTime} - ${interval.endTime}]",
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        ) as @Composable AnimatedContentScope.(EcgHrvAnalysisInterval?) -> Unit

    internal val `lambda$-289739527`: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -289739527,
            tracked = false,
            @Composable {
                // The content description is null, so accessibility services skip this icon.
                Icon(imageVector = Icons.Default.Settings, contentDescription = null)
            },
        ) as @Composable (() -> Unit)

    /**
     * Integer tick label: fixed 12.dp height, width shrunk to the text's minimum intrinsic width,
     * and 10.sp text with 12.sp line height. Only fontStyle is taken from labelSmall, so the size
     * stays at 10.sp whatever the theme sets.
     */
    internal val `lambda$330292465`: @Composable ((Int) -> Unit) =
        composableLambdaInstance(
            key = 330292465,
            tracked = false,
            @Composable { intValue: Int ->
                Text(
                    text = intValue.toString(),
                    modifier = Modifier.height(12.dp).width(IntrinsicSize.Min),
                    fontSize = 10.sp,
                    fontStyle = MaterialTheme.typography.labelSmall.fontStyle,
                    textAlign = TextAlign.Center,
                    lineHeight = 12.sp,
                )
            },
        ) as @Composable ((Int) -> Unit)

    internal val `lambda$-1112554178`: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -1112554178,
            tracked = false,
            @Composable {
                // fillMaxHeight lets the Box take the full height it is given, so the title is
                // centred vertically along that side.
                Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxHeight()) {
                    // Paired with the "RR (n)" title below, so each RR interval can be plotted
                    // against the next one.
                    Text(
                        text = "RR (n+1)",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            },
        ) as @Composable (() -> Unit)

    /**
     * Float tick label drawn like the integer one, but roundToInt rounds first: 812.6f shows "813"
     * and 2.5f shows "3". A NaN value makes roundToInt throw, and values outside the Int range are
     * clamped to Int.MAX_VALUE or Int.MIN_VALUE.
     */
    internal val `lambda$1519288488`: @Composable ((kotlin.Float) -> Unit) =
        composableLambdaInstance(
            key = 1519288488,
            tracked = false,
            @Composable { floatValue: kotlin.Float ->
                Text(
                    text = floatValue.roundToInt().toString(),
                    modifier = Modifier.height(12.dp).width(IntrinsicSize.Min),
                    fontSize = 10.sp,
                    fontStyle = MaterialTheme.typography.labelSmall.fontStyle,
                    textAlign = TextAlign.Center,
                    lineHeight = 12.sp,
                )
            },
        ) as @Composable ((kotlin.Float) -> Unit)

    /**
     * Same rounding and layout as the Float label above, kept as a separate instance with its own
     * key so each chart slot gets its own lambda.
     */
    internal val `lambda$-742784379`: @Composable ((kotlin.Float) -> Unit) =
        composableLambdaInstance(
            key = -742784379,
            tracked = false,
            @Composable { floatValue: kotlin.Float ->
                Text(
                    text = floatValue.roundToInt().toString(),
                    modifier = Modifier.height(12.dp).width(IntrinsicSize.Min),
                    fontSize = 10.sp,
                    fontStyle = MaterialTheme.typography.labelSmall.fontStyle,
                    textAlign = TextAlign.Center,
                    lineHeight = 12.sp,
                )
            },
        ) as @Composable ((kotlin.Float) -> Unit)

    internal val `lambda$1149518689`: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = 1149518689,
            tracked = false,
            @Composable {
                // fillMaxWidth with centre alignment puts the title in the middle of the
                // horizontal space, the counterpart of the full-height box used for "RR (n+1)".
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "RR (n)",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            },
        ) as @Composable (() -> Unit)

    /**
     * Same interval header as the earlier one, except the text fills the width, so
     * TextAlign.Center centres it across the whole row rather than within the text's own bounds.
     */
    internal val `lambda$-1626360691`: @Composable AnimatedContentScope.(EcgHrvAnalysisInterval?) -> Unit =
        composableLambdaInstance(
            key = -1626360691,
            tracked = false,
            @Composable fun AnimatedContentScope.(interval: EcgHrvAnalysisInterval?) {
                // When the interval is null nothing is drawn, as in the other interval header.
                if (interval != null) {
                    Text(
                        text = "[${interval.startTime} - ${interval.endTime}]",
                        modifier = Modifier.fillMaxWidth(),
                        textAlign = TextAlign.Center,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
            },
        ) as @Composable AnimatedContentScope.(EcgHrvAnalysisInterval?) -> Unit

    internal val `lambda$-1110613002`: @Composable (LabelConnectorScope.(Int) -> Unit) =
        composableLambdaInstance(
            key = -1110613002,
            tracked = false,
            @Composable fun LabelConnectorScope.(index: Int) {
            },
        ) as @Composable (LabelConnectorScope.(Int) -> Unit)

    /**
     * Axis title for heart rate in beats per minute, centred across the full available width.
     */
    internal val `lambda$-1968257065`: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -1968257065,
            tracked = false,
            @Composable {
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                    Text(
                        text = "BPM",
                        style = MaterialTheme.typography.titleSmall,
                    )
                }
            },
        ) as @Composable (() -> Unit)

    /**
     * Integer tick label with the same fixed height, intrinsic minimum width and 10.sp text as the
     * other tick labels, so labels on different axes line up at the same size.
     */
    internal val `lambda$-1109179314`: @Composable ((Int) -> Unit) =
        composableLambdaInstance(
            key = -1109179314,
            tracked = false,
            @Composable { intValue: Int ->
                Text(
                    text = intValue.toString(),
                    modifier = Modifier
                        .height(12.dp)
                        .width(IntrinsicSize.Min),
                    fontSize = 10.sp,
                    fontStyle = MaterialTheme.typography.labelSmall.fontStyle,
                    textAlign = TextAlign.Center,
                    lineHeight = 12.sp,
                )
            },
        ) as @Composable ((Int) -> Unit)

    /**
     * Bold section title from the lorenz resource, centred across the full width.
     */
    internal val `lambda$-664078875`: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -664078875,
            tracked = false,
            @Composable {
                Text(
                    text = stringResource(Res.string.lorenz),
                    modifier = Modifier.fillMaxWidth(),
                    fontWeight = FontWeight.Bold,
                    textAlign = TextAlign.Center,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        ) as @Composable (() -> Unit)

    /**
     * Bold section title for the sympathetic versus parasympathetic comparison.
     */
    internal val `lambda$-280405667`: @Composable (() -> Unit) =
        composableLambdaInstance(
            key = -280405667,
            tracked = false,
            @Composable {
                // No width modifier is set here, so the text takes only its own width and its
                // placement depends on the parent layout's alignment.
                Text(
                    text = stringResource(Res.string.sympathetic_vs_parasympathetic),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.bodyMedium,
                )
            },
        ) as @Composable (() -> Unit)
}
