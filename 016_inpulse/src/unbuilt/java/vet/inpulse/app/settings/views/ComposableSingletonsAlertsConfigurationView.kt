package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.utils.getIcon
import vet.inpulse.app.shared.utils.getSpeciesName
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.core.models.model.KnownSpecies

/**
 * Container of Compose lambdas for AlertsConfigurationView.kt
 */
internal object ComposableSingletonsAlertsConfigurationView {
    /**
     * 18dp icon of the given species.
     */
    internal val speciesIcon: @Composable (KnownSpecies) -> Unit = {
        Icon(getIcon(it), null, Modifier.size(18.dp))
    }

    /**
     * 18dp icon of the given species, with the species name as tooltip.
     */
    internal val speciesIconWithTooltip: @Composable (KnownSpecies) -> Unit = {
        InpTooltipView(text = stringResource(getSpeciesName(it))) {
            // The icon gets a null content description because the tooltip already carries the
            // species name; the size matches speciesIcon so both variants line up when swapped in
            // the same layout.
            Icon(getIcon(it), null, Modifier.size(18.dp))
        }
    }
}
