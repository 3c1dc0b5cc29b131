/*
 * Holds two top-level composable lambdas for a top app bar: a title showing the localized
 * species-selection text and a navigation icon drawing a back arrow.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.back_icon_description
import zalnenex.app.generated.resources.select_species_text
import org.jetbrains.compose.resources.stringResource

internal val SetUpSelectDialogViewTopBarTitle: @Composable () -> Unit = {
    Text(text = stringResource(Res.string.select_species_text))
}

/**
 * The auto-mirrored arrow flips direction in right-to-left layouts; this lambda only draws the
 * icon, so its caller must supply the click handling.
 */
internal val SetUpSelectDialogViewTopBarNavigationIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(Res.string.back_icon_description),
    )
}
