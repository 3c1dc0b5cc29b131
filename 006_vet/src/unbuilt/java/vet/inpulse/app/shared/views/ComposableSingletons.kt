/*
 * Holds composable lambdas as stored values so the same UI content is created once and reused
 * rather than rebuilt as new lambdas. leadsSurface wraps leadsRow, and leadsRow lays out
 * LeadFields with fixed arguments; leadsLabel stands apart as a row-scoped text label.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.leads

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.core.models.model.EcgLead
import vet.inpulse.miroza.core.device.data.EcgDataType

object ComposableSingletons {

    object VisibleLeadsSelectorViewKt {
        /**
         * Typed as a RowScope extension, so it can only be invoked inside a Row-like scope; it
         * renders the localized leads string.
         */
        internal val leadsLabel: @Composable (RowScope.() -> Unit) = {
            Text(stringResource(Res.string.leads))
        }

        internal val leadsRow: @Composable () -> Unit = {
            Row(
                Modifier
                    .height(IntrinsicSize.Min),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // All arguments are fixed, and the trailing callback does nothing, so this content
                // never reacts to selection changes.
                LeadFields(
                    EcgDataType.XYZ,
                    EcgLead.getHolter(),
                    false,
                ) {
                    // selection changes are ignored here
                }
            }
        }

        internal val leadsSurface: @Composable () -> Unit = {
            Surface(
                Modifier
                    .size(500.dp, 100.dp)
                    .padding(16.dp),
                content = {

                    leadsRow()

                }
            )
        }
    }
}
