/*
 * Renders the body of a canceled-report card inside a column: a centered header with an error icon
 * and the canceled title, then a gap, then a section that switches between two layouts by width.
 * The card width is read from a shared state each time the content is invoked. The center, reason
 * and comments strings pass unchanged to ReportCanceledCardAnimatedContent, which builds the
 * switching section.
 */
package vet.inpulse.app.registration.views.records.ecg

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Error
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.your_report_was_canceled

import org.jetbrains.compose.resources.stringResource

/**
 * Implements Function3 so an instance can be passed wherever a ColumnScope content lambda is
 * expected. totalWidthDelegate is read rather than copied, so a width written into it after
 * construction still reaches the layout choice.
 */
internal class ReportCanceledCardElevatedContent(
    private val totalWidthDelegate: MutableState<Dp>,
    private val telemedicineCenter: String,
    private val reason: String,
    private val cancelComments: String,
) : Function3<ColumnScope, Composer, Int, Unit> {

    @Composable
    override fun invoke(
        p1: ColumnScope,
        composer: Composer,
        p3: Int,
    ) {
        Column(
            horizontalAlignment = Alignment.Start,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 8.dp)
        ) {
            // Arrangement.Center on a full-width row keeps the icon and title grouped in the
            // middle of the card instead of at the start edge.
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier
                    .fillMaxWidth()
            ) {
                // A null contentDescription marks the icon as decorative, so screen readers skip
                // it and announce the title text instead.
                Icon(
                    imageVector = Icons.Default.Error,
                    contentDescription = null,
                    tint = MaterialTheme.colorScheme.error,
                )
                Spacer(modifier = Modifier.width(8.dp))
                Text(
                    text = stringResource(Res.string.your_report_was_canceled),
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.titleLarge,
                )
            }

            // The switch below uses a strict less-than on the shared width: 480dp gives true and
            // 600dp or 720dp gives false. Reading the state's value here means a later width
            // change reruns this content, and AnimatedContent then animates to the other layout.
            Spacer(modifier = Modifier.height(16.dp))

            // The content switches layout when the card is narrower than 600dp
            AnimatedContent(
                targetState = totalWidthDelegate.value < 600.dp,
                content = ReportCanceledCardAnimatedContent(
                    telemedicineCenter = telemedicineCenter,
                    reason = reason,
                    cancelComments = cancelComments
                )
            )
        }
    }
}
