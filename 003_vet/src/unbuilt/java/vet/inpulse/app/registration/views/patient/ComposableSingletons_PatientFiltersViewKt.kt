/*
 * Holds composable lambdas used by the patient filters: a clear-filters label, a calendar icon,
 * and one icon per species. The species icons share iconSize from the records component so they
 * line up. Dog, cat and horse come from FontAwesome, while ferret and unknown species come from
 * the app's own vector drawables. Each lambda is stored as a property, so every use gets the same
 * instance.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CalendarMonth
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import compose.icons.FontAwesomeIcons
import compose.icons.fontawesomeicons.Solid
import compose.icons.fontawesomeicons.solid.Cat
import compose.icons.fontawesomeicons.solid.Dog
import compose.icons.fontawesomeicons.solid.Horse
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.clear_filters
import zalnenex.app.generated.resources.ferret
import zalnenex.app.generated.resources.report_export_icon_description
import zalnenex.app.generated.resources.unknown_species
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.resources.vectorResource
import vet.inpulse.app.registration.views.records.component.iconSize

object `ComposableSingletons$PatientFiltersViewKt` {
    /**
     * The RowScope receiver fits a row-content slot. bodySmall keeps the label compact.
     */
    internal val `lambda$173426038`: @Composable RowScope.() -> Unit = {
        Text(stringResource(Res.string.clear_filters), style = MaterialTheme.typography.bodySmall)
    }


    internal val `lambda$1340434324` = @Composable {
        // This is the only icon here with a contentDescription, so it is the only one a screen
        // reader announces. It has a fixed size of 18 dp, not iconSize, and an onSurfaceVariant
        // tint.
        Icon(
            imageVector = Icons.Default.CalendarMonth,
            contentDescription = stringResource(Res.string.report_export_icon_description),
            modifier = Modifier.size(18.dp),
            tint = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }


    internal val `lambda$62609956` = @Composable {
        // The species icons have a null description and keep the default tint.
        Icon(FontAwesomeIcons.Solid.Dog, contentDescription = null, modifier = Modifier.size(iconSize))
    }


    internal val `lambda$1468114890` = @Composable {
        Icon(FontAwesomeIcons.Solid.Cat, contentDescription = null, modifier = Modifier.size(iconSize))
    }


    internal val `lambda$-563674973` = @Composable {
        Icon(FontAwesomeIcons.Solid.Horse, contentDescription = null, modifier = Modifier.size(iconSize))
    }


    internal val `lambda$-686974604` = @Composable {
        // vectorResource resolves the drawable at composition time. This differs from the
        // FontAwesome icons, which are ImageVector values in code.
        Icon(vectorResource(Res.drawable.ferret), contentDescription = null, modifier = Modifier.size(iconSize))
    }


    internal val `lambda$-1437557546` = @Composable {
        // The unknown-species icon uses the same size as the known species, so a row of species
        // icons lines up.
        Icon(vectorResource(Res.drawable.unknown_species), contentDescription = null, modifier = Modifier.size(iconSize))
    }
}
