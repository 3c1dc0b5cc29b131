/*
 * Builds a small sync-error indicator: a sync-problem icon with a tiny circular badge on its
 * top-end corner. syncErrorBadge hands the two BoxScope lambdas to BadgedBox, one as the badge and
 * one as the content.
 */
package vet.inpulse.app.registration.views.patient

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SyncProblem
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

object PatientItemViewContents {
    /**
     * The AnimatedVisibilityScope receiver lets this be passed as the content of an
     * AnimatedVisibility. The two properties below are read only when the lambda runs, so
     * declaring them later is fine.
     */
    internal val syncErrorBadge: @Composable AnimatedVisibilityScope.() -> Unit = {
        BadgedBox(
            badge = `lambda$-1559167642`,
            content = `lambda$-1128114908`
        )
    }


    /**
     * A null contentDescription makes the icon decorative to accessibility services.
     */
    internal val `lambda$-1128114908`: @Composable BoxScope.() -> Unit = {
        Icon(imageVector = Icons.Default.SyncProblem, contentDescription = null)
    }


    /**
     * A Badge with no content draws as a plain dot. Padding comes before size, so the 12 dp dot is
     * shifted 6 dp from the start and 4 dp from the bottom within the corner. It also gets a 1 dp
     * circular border.
     */
    internal val `lambda$-1559167642`: @Composable BoxScope.() -> Unit = {
        Badge(
            modifier = Modifier
                .padding(start = 6.dp, bottom = 4.dp)
                .size(12.dp)
                .align(Alignment.TopEnd)
                .border(1.dp, MaterialTheme.colorScheme.onSecondaryContainer, CircleShape)
        )
    }
}
