/*
 * Holds three fixed composable lambdas as single shared instances: a localized tag label, a small
 * help icon, and a tooltip that shows usage text around that icon.
 */
package vet.inpulse.app.phrase_bank.views

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.HelpOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.tag_text
import zalnenex.app.generated.resources.how_to_use_created_phrase_info

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.InpTooltipView

internal object ComposableSingletonsPhraseBankDetailsViewKt {
    /**
     * The label is resolved through stringResource when composed, so it follows the current
     * locale.
     */
    val tagTextLambda: @Composable () -> Unit = {
        Text(stringResource(Res.string.tag_text))
    }

    /**
     * A null contentDescription marks the icon as decorative for accessibility services.
     */
    val helpIconLambda: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Outlined.HelpOutline,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Reuses helpIconLambda as the tooltip's visible content.
     */
    val tooltipLambda: @Composable () -> Unit = {
        InpTooltipView(
            text = stringResource(Res.string.how_to_use_created_phrase_info),
            content = helpIconLambda,
        )
    }
}
