/*
 * Holds ready-made composable lambdas for the monitor configuration UI: small colour swatches,
 * three icons and a configuration view filled with defaults. The swatch and icon lambdas are
 * receivers on RowScope or BoxScope, so they can only be called from inside a Row or Box.
 * surfaceContent nests settingsContent inside a Surface, giving one entry point that draws the
 * whole configuration view.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.painterResource
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.earthquake
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

/**
 * Each lambda is stored once as a property, so every caller gets the same instance rather than
 * building a new one.
 */
internal object ComposableSingletonsMonitorConfigurationView {

    /**
     * Applies padding before border, so the 1.5 dp circular outline in the same colour goes around
     * the 2 dp swatch and inside the 2 dp horizontal gap.
     */
    internal val rowColorPreview: @Composable RowScope.(Color) -> Unit = { color ->
        SquareIconPreview(
            size = 2.dp,
            color = color,
            modifier = Modifier.padding(horizontal = 2.dp).border(
                width = 1.5.dp,
                brush = SolidColor(color),
                shape = CircleShape,
            )
        )
    }

    /**
     * A null contentDescription leaves the icon without an accessibility label.
     */
    internal val volumeUpIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = null,
        )
    }

    internal val insightsIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.Insights,
            contentDescription = null,
        )
    }

    /**
     * Draws a plain 4 dp swatch with no border or padding, twice the size of rowColorPreview.
     */
    internal val rowColorContent: @Composable RowScope.(
        Color,
    ) -> Unit = { color ->
        SquareIconPreview(
            size = 4.0.dp,
            color = color,
        )
    }

    /**
     * Loads the icon from the generated resources through painterResource instead of a built-in
     * vector.
     */
    internal val earthquakeIcon: @Composable BoxScope.() -> Unit = {
        Icon(
            painter = painterResource(Res.drawable.earthquake),
            contentDescription = null,
        )
    }

    // Configuration view with default values and no-op callbacks
    internal val settingsContent: @Composable () -> Unit = {
        MonitorConfigurationView(
            Modifier.fillMaxWidth(),
            BeepSource.AUTO,
            EcgSpeed.default,
            EcgGain.default,
            CapnoSpeed.default,
            {},
            {},
            {},
            {},
            { _: BeepSource -> },
            { _: EcgSpeed -> },
            { _: EcgGain -> },
            { _: CapnoSpeed -> },
        )
    }

    /**
     * Reads settingsContent when the lambda runs, so the Surface draws the default configuration
     * view.
     */
    internal val surfaceContent: @Composable () -> Unit = {
        Surface(
            content = settingsContent,
        )
    }
}
