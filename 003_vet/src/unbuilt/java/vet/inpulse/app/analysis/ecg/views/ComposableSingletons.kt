/*
 * Keeps small pieces of composable UI content as lambdas stored once in an object, so every read
 * returns the same instance instead of a new lambda. Strings come from generated resources and are
 * looked up with stringResource each time a lambda runs inside a composition.
 */
package vet.inpulse.app.analysis.ecg.views

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.add
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.correction_electrode_inversion
import org.jetbrains.compose.resources.stringResource

@Suppress("ktlint:standard:property-naming")
object `ComposableSingletons$EcgAnalysisElectrodeInversionCorrectionViewKt` {

    internal val `lambda$445884970`: @Composable () -> Unit = {
        Text(stringResource(Res.string.correction_electrode_inversion))
    }

    /**
     * This icon has a content description for accessibility. The icons below pass null, which
     * marks them as decorative.
     */
    internal val `lambda$1244451530`: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.back_icon_description)
        )
    }

    /**
     * The icon is fixed at 18 dp, the same size as the other small icons here.
     */
    internal val `lambda$-340698799`: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.Delete, null, Modifier.size(18.dp)
        )
    }

    /**
     * Padding comes before size, so the 8 dp surrounds the 18 dp icon, giving 34 dp on each side.
     */
    internal val `lambda$77617320`: @Composable () -> Unit = {
        Icon(Icons.Outlined.Info, null, Modifier.padding(8.dp).size(18.dp))
    }

    /**
     * The RowScope receiver means this fits only a row content slot, where the icon and the label
     * sit side by side.
     */
    internal val `lambda$-1299447370`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Outlined.Add, null, Modifier.size(18.dp))
        Text(stringResource(Res.string.add))
    }
}
