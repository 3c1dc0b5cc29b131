/*
 * Holds reusable composable lambdas for the owner item: a small outlined badge, a sync-problem
 * icon, a badged box that places the first over the second, and a call that renders OwnerItemView.
 * The badged-box lambda reads the badge and icon fields of this same object, and object properties
 * initialize in declaration order, so those two must stay declared above it.
 */
package vet.inpulse.app.registration.views.owner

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
import test.T

@Suppress("ObjectPropertyName", "ObjectPropertyNaming")
internal object ComposableSingletonsOwnerItemViewKt {
    @JvmField
    val `lambda-661093469-app`: @Composable BoxScope.() -> Unit =
        @Composable
        {
            // Padding comes before size, so it surrounds the 12dp circle: the badge takes 18dp by
            // 16dp, and the border, applied after size, outlines only the 12dp circle.
            Badge(
                modifier =
                    Modifier
                        .padding(start = 6.dp, bottom = 4.dp)
                        .size(12.dp)
                        .align(Alignment.TopEnd)
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onSecondaryContainer,
                            shape = CircleShape,
                        ),
            )
        }

    @JvmField
    val `lambda-17326309-app`: @Composable BoxScope.() -> Unit =
        @Composable
        {
            // A null contentDescription leaves the icon without an accessibility label.
            Icon(
                imageVector = Icons.Default.SyncProblem,
                contentDescription = null,
            )
        }

    @JvmField
    val `lambda-146523691-app`: @Composable AnimatedVisibilityScope.() -> Unit =
        @Composable
        {
            // The badge lambda is drawn over the icon lambda, which forms the box's content.
            BadgedBox(
                badge = ComposableSingletonsOwnerItemViewKt.`lambda-661093469-app`,
                content = ComposableSingletonsOwnerItemViewKt.`lambda-17326309-app`,
            )
        }

    @JvmField
    val `lambda-27784400-app`: @Composable () -> Unit =
        @Composable {
            // Takes no parameters, supplying the owner itself from T.owner().
            OwnerItemView(owner = T.owner())
        }
}
