/*
 * Holds shared composable lambdas for a monitor configuration screen: three row slots that take a
 * color and render nothing, three box slots that each draw one icon, and a configuration view with
 * default settings wrapped in a Surface. As object properties, each lambda is created once and
 * reused by every caller. The Surface lambda reads the configuration lambda declared above it, so
 * that property must be initialized first.
 */
package vet.inpulse.app.acquisition.monitor.views.components

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Insights
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.earthquake
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.shared.acquisition.data.CapnoSpeed
import vet.inpulse.core.acquisition.modules.BeepSource
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.shared.models.EcgGain
import vet.inpulse.shared.models.EcgSpeed

@Suppress("ktlint:standard:property-naming")
object `ComposableSingletons$MonitorConfigurationViewKt` {
    /**
     * The Color argument is ignored, and the slot adds nothing to the row.
     */
    internal val `lambda$-1250938208`: @Composable RowScope.(Color) -> Unit = { }

    internal val `lambda$-929957407`: @Composable RowScope.(Color) -> Unit = { }

    internal val `lambda$-608976606`: @Composable RowScope.(Color) -> Unit = { }

    /**
     * A null content description leaves the icon unlabeled for accessibility services.
     */
    internal val `lambda$-965750823`: @Composable BoxScope.() -> Unit = {
        Icon(Icons.AutoMirrored.Filled.VolumeUp, null)
    }

    internal val `lambda$2087456448`: @Composable BoxScope.() -> Unit = {
        Icon(Icons.Default.Insights, null)
    }

    /**
     * Unlike the two vector icons above, this one loads a drawable through the generated resource
     * accessor.
     */
    internal val `lambda$1582871300`: @Composable BoxScope.() -> Unit = {
        Icon(painterResource(Res.drawable.earthquake), null)
    }

    // Configuration view with default values and no-op callbacks
    internal val `lambda$1294895107`: @Composable () -> Unit = {
        MonitorConfigurationView(
            Modifier.fillMaxWidth(),
            BeepSource.AUTO,
            EcgSpeed.default,
            EcgGain.default,
            CapnoSpeed.default,
            TemperatureUnit.CELSIUS,
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
            {},
        )
    }

    /**
     * Passes the stored lambda itself, so every Surface receives the same content instance.
     */
    internal val `lambda$119425128`: @Composable () -> Unit = {
        Surface(content = `lambda$1294895107`)
    }
}
