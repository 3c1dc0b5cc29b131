/*
 * Holds the fixed composable pieces of an administrative telemedicine dashboard: 28 dp header
 * icons, empty label slots, gradient bar renderers for vertical bar charts, and a revenue card.
 * The revenue card in `lambda$-2068487839` draws text and a KoalaPlot bullet graph. Its graph is
 * built by the chain revenueBulletGraph, then revenueBullet, then revenueAxis, where each inline
 * helper configures the scope handed to it by the one before. Every value is a val of the object,
 * so it is created once and the same lambda instance is reused wherever it is passed.
 */
package vet.inpulse.app.telemedicineCenter.views.administrative

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AttachMoney
import androidx.compose.material.icons.filled.Business
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.MonitorHeart
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Pets
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.veterinarian

import io.github.koalaplot.core.bar.AxisSettings
import io.github.koalaplot.core.bar.BarScope
import io.github.koalaplot.core.bar.BulletBuilderScope
import io.github.koalaplot.core.bar.BulletGraphScope
import io.github.koalaplot.core.bar.BulletGraphs
import io.github.koalaplot.core.bar.DefaultBar
import io.github.koalaplot.core.bar.VerticalBarPlotEntry
import io.github.koalaplot.core.xygraph.FloatLinearAxisModel

import org.jetbrains.compose.resources.painterResource

/**
 * Each member is either a stateless composable lambda or a private inline helper, so nothing here
 * holds mutable state.
 */
internal object `ComposableSingletons$TelemedicineManageAdministrativeDashboardViewKt` {
    internal val `lambda$1263304952`: @Composable () -> Unit = {
        Icon(
            Icons.Default.AttachMoney,
            contentDescription = null,
            modifier = Modifier.Companion.size(28.dp),
            tint = Color.White,
        )
    }

    /**
     * Unlike the sibling icons, no tint is passed, so Icon falls back to the current
     * LocalContentColor.
     */
    internal val `lambda$711766128`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Dashboard,
            contentDescription = null,
            modifier = Modifier.Companion.size(28.dp),
        )
    }

    internal val `lambda$-754682094`: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Groups,
                contentDescription = null,
                modifier = Modifier.Companion.size(28.dp),
                tint = Color.White,
            )
        }

    internal val `lambda$464473795`: @Composable () -> Unit = {
        Icon(
            Icons.Default.MonitorHeart,
            contentDescription = null,
            modifier = Modifier.Companion.size(28.dp),
            tint = Color.White,
        )
    }

    /**
     * Draws a drawable resource instead of a vector icon. The white tint recolors the painter's
     * opaque pixels, so the drawable's own colors do not show.
     */
    internal val `lambda$-12251615`: @Composable () -> Unit =
        {
            Icon(
                painter = painterResource(Res.drawable.veterinarian),
                contentDescription = null,
                modifier = Modifier.Companion.size(28.dp),
                tint = Color.White,
            )
        }

    internal val `lambda$-350367980`: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Person,
                contentDescription = null,
                modifier = Modifier.Companion.size(28.dp),
                tint = Color.White,
            )
        }

    internal val `lambda$-1759640287`: @Composable () -> Unit =
        {
            Icon(
                Icons.Default.Pets,
                contentDescription = null,
                modifier = Modifier.Companion.size(28.dp),
                tint = Color.White,
            )
        }

    internal val `lambda$477908915`: @Composable () -> Unit = {
        Icon(
            Icons.Default.Business,
            contentDescription = null,
            modifier = Modifier.Companion.size(28.dp),
            tint = Color.White,
        )
    }

    // Empty slot contents: these labels are intentionally left blank.
    internal val `lambda$-1316087537`: @Composable (String) -> Unit =
        { _ -> }

    internal val `lambda$-1930714271`: @Composable (Float) -> Unit =
        { _ -> }

    internal val `lambda$1152696410`: @Composable () -> Unit =
        {}

    /**
     * Ignores both Int indexes and the entry, so every bar looks the same. The gradient runs left
     * to right across each bar's width, from the theme primary color to a fixed color, and the
     * corners follow the theme's medium shape.
     */
    internal val `lambda$1413807020`: @Composable BarScope.(Int, Int, VerticalBarPlotEntry<String, Float>) -> Unit =
        { _, _, _ ->
            DefaultBar(
                brush = Brush.Companion.horizontalGradient(
                    colors = listOf<Color>(
                        MaterialTheme.colorScheme.primary,
                        Color(0xFF4A90E2),
                    ),
                ),
                shape = MaterialTheme.shapes.medium,
            )
        }

    /**
     * Passed as the bullet's label by revenueBullet.
     */
    internal val `lambda$96146544`: @Composable () -> Unit =
        {
            TwoLineLabel("Revenue", "(US \$ in thousands)")
        }

    /**
     * Sets the tick-label content for the bullet's Float axis. It is called from the axis block in
     * revenueBullet, with that block's AxisSettings as the receiver.
     */
    private inline fun revenueAxis(it: AxisSettings<Float>) {
        it.labels(`lambda$-1105264518`)
    }

    /**
     * toInt truncates toward zero, so a tick at 150.0f shows "150" and one at 37.5f would show
     * "37".
     */
    internal val `lambda$-1105264518`: @Composable (Float) -> Unit =
        {
            Text(
                text = it.toInt().toString(),
                style = MaterialTheme.typography.labelSmall,
            )
        }

    /**
     * On the 0–300 axis, the ranges 0, 150, 225 and 300 give three bands: 0–150, 150–225 and
     * 225–300. The featured bar at 275 and the comparative marker at 250 both fall in the top
     * band, and the bar extends 25 past the marker. All values are constants, so the graph never
     * changes with data.
     */
    private inline fun revenueBullet(it: BulletBuilderScope<Float>) {
        it.label(`lambda$96146544`)
        it.axis { revenueAxis(this) }
        it.comparativeMeasure(
            value = 250.0f,
        )
        it.featuredMeasureBar(
            value = 275.0f,
        )
        it.ranges(0.0f, 150.0f, 225.0f, 300.0f)
    }

    /**
     * The axis model spans exactly 0 to 300, matching the outer bound of the last range in
     * revenueBullet, so the top band ends at the axis edge.
     */
    private inline fun revenueBulletGraph(it: BulletGraphScope) {
        it.bullet(
            axisModel = FloatLinearAxisModel(0.0f..300.0f),
            builder = { revenueBullet(this) },
        )
    }

    /**
     * Card body: a heading, a value row, a 32 dp gap, then the bullet graph. Children are
     * left-aligned and spaced 8 dp apart inside 8 dp padding.
     */
    internal val `lambda$-2068487839`: @Composable ColumnScope.() -> Unit =
        {
            Column(
                modifier = Modifier.Companion.padding(8.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = "Revenue this month",
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(
                    horizontalArrangement = Arrangement.spacedBy(4.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // A fixed string using a period for thousands and a comma for decimals; it is
                    // not computed from the bullet values.
                    Text(
                        text = "R\$ 4.706,81",
                        style = MaterialTheme.typography.titleLarge,
                    )
                    // Combined with the Row's 4 dp spacedBy, this Spacer leaves 12 dp between the
                    // amount and the arrow (4 gap, 4 spacer, 4 gap).
                    Spacer(
                        modifier = Modifier.Companion.width(4.dp),
                    )
                    // The red down arrow beside the percentage marks a decrease. Both are fixed
                    // and not derived from the graph.
                    Icon(
                        imageVector = Icons.Default.KeyboardArrowDown,
                        contentDescription = null,
                        tint = Color.Red,
                    )
                    Text(
                        text = "8.54%",
                        style = MaterialTheme.typography.labelMedium,
                    )
                }
                Spacer(
                    modifier = Modifier.Companion.height(32.dp),
                )
                // Receives revenueBulletGraph through the builder, which adds exactly one bullet;
                // the 180 dp height bounds the whole graph area.
                BulletGraphs(
                    modifier = Modifier.Companion.height(180.dp),
                    builder = { revenueBulletGraph(this) },
                )
            }
        }

    /**
     * A separate val with the same empty body as `lambda$-1316087537`.
     */
    internal val `lambda$-423098233`: @Composable (String) -> Unit =
        { _ -> }

    internal val `lambda$1626097241`: @Composable (Float) -> Unit =
        { _ -> }

    internal val `lambda$1256327442`: @Composable () -> Unit =
        {}

    /**
     * Same body as `lambda$1413807020`: every bar gets the same gradient and shape regardless of
     * index or entry.
     */
    internal val `lambda$-1219446812`: @Composable BarScope.(Int, Int, VerticalBarPlotEntry<String, Float>) -> Unit =
        { _, _, _ ->
            DefaultBar(
                brush = Brush.Companion.horizontalGradient(
                    colors = listOf<Color>(
                        MaterialTheme.colorScheme.primary,
                        Color(0xFF4A90E2),
                    ),
                ),
                shape = MaterialTheme.shapes.medium,
            )
        }
}
