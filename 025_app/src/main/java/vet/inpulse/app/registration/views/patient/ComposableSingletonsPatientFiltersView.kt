/*
 * Holds the filter and species graphics as composable lambdas in top-level values, each wrapping a
 * private composable that draws one label or icon. Because top-level values are created once,
 * callers can pass these same lambda instances as slot content rather than building a new lambda
 * at each call site.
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

/**
 * The RowScope receiver matches the type that row-based slots, such as a Material 3 Button's
 * content, expect; the label body itself uses nothing from that scope.
 */
internal val clearFiltersLabel: @Composable RowScope.() -> Unit = { ClearFiltersLabel() }

/**
 * Unlike the species icons, this one has a content description, so it is announced by
 * accessibility services.
 */
internal val exportIcon: @Composable () -> Unit = { ExportIcon() }

/**
 * All species icons share the imported iconSize and pass a null content description, so they add
 * no accessibility semantics and any label must come from the surrounding UI.
 */
internal val dogIcon: @Composable () -> Unit = { DogIcon() }

internal val catIcon: @Composable () -> Unit = { CatIcon() }

internal val horseIcon: @Composable () -> Unit = { HorseIcon() }

internal val ferretIcon: @Composable () -> Unit = { FerretIcon() }

internal val unknownSpeciesIcon: @Composable () -> Unit = { UnknownSpeciesIcon() }

@Composable
private fun ClearFiltersLabel() {
    Text(
        text = stringResource(Res.string.clear_filters),
        style = MaterialTheme.typography.bodySmall,
    )
}

@Composable
private fun ExportIcon() {
    // Uses a fixed 18 dp size and a theme-derived tint, rather than the shared iconSize and
    // default tint used below.
    Icon(
        imageVector = Icons.Default.CalendarMonth,
        contentDescription = stringResource(Res.string.report_export_icon_description),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
private fun DogIcon() {
    Icon(
        imageVector = FontAwesomeIcons.Solid.Dog,
        contentDescription = null,
        modifier = Modifier.size(iconSize),
    )
}

@Composable
private fun CatIcon() {
    Icon(
        imageVector = FontAwesomeIcons.Solid.Cat,
        contentDescription = null,
        modifier = Modifier.size(iconSize),
    )
}

@Composable
private fun HorseIcon() {
    Icon(
        imageVector = FontAwesomeIcons.Solid.Horse,
        contentDescription = null,
        modifier = Modifier.size(iconSize),
    )
}

@Composable
private fun FerretIcon() {
    // The ferret and unknown-species icons load vector drawables from the generated resources
    // because they come from the app's own drawables instead of the FontAwesome set.
    Icon(
        imageVector = vectorResource(Res.drawable.ferret),
        contentDescription = null,
        modifier = Modifier.size(iconSize),
    )
}

@Composable
private fun UnknownSpeciesIcon() {
    Icon(
        imageVector = vectorResource(Res.drawable.unknown_species),
        contentDescription = null,
        modifier = Modifier.size(iconSize),
    )
}
