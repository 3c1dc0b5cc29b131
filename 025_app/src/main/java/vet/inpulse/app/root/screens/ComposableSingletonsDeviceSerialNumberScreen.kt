/*
 * Holds three composable lambdas as fixed values of a singleton object, so each one is created
 * once and the same instance is passed on every recomposition. They supply a back-arrow icon, a
 * slot that shows either a thin progress bar or a blank gap, and a large device picture.
 */
package vet.inpulse.app.root.screens

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.deviceSerialNumber
import zalnenex.app.generated.resources.menu_icon_description

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

object ComposableSingletonsDeviceSerialNumberScreen {

    /**
     * The description comes from string resources, so screen readers announce the icon in the
     * current locale.
     */
    internal val backIconLambda: @Composable (() -> Unit) = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = stringResource(Res.string.menu_icon_description)
        )
    }

    /**
     * The receiver matches the content lambda of AnimatedContent, whose Boolean target state picks
     * the branch: true shows the progress bar.
     */
    internal val progressOrSpacerLambda: @Composable AnimatedContentScope.(Boolean) -> Unit = {
        when {
            it -> {
                LinearProgressIndicator(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(4.dp),
                    color = MaterialTheme.colorScheme.primary
                )
            }

            else -> {
                // It has the same 4.dp height as the progress bar, so content below stays put when
                // the state flips.
                Spacer(modifier = Modifier.height(4.dp))
            }
        }
    }

    /**
     * A null description marks the picture as decorative. FillWidth scales it to the 350.dp width
     * and keeps its aspect ratio.
     */
    internal val deviceImageLambda: @Composable (() -> Unit) = {
        Image(
            painter = painterResource(Res.drawable.deviceSerialNumber),
            contentDescription = null,
            modifier = Modifier.size(350.dp),
            contentScale = ContentScale.FillWidth
        )
    }

}
