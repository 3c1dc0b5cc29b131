/*
 * Shows a screen that credits the external images and animations used by the app. When it is
 * composed, it sets the shared top bar's title from a string resource and adds a back button that
 * pops the navigator. It then builds a fixed list of credits and passes it to
 * ThirdPartyAssetsView, which fills the screen.
 */
package vet.inpulse.app.registration.screens.about

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.third_party_images

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.registration.views.about.ThirdPartyAssetsView
import vet.inpulse.app.shared.utils.LocalTopBarState

class ThirdPartyAssetsScreen : Screen {
    @Composable
    override fun Content() {
        // The navigator is null when the screen is not hosted in a Navigator, and then the back
        // button does nothing because of the safe call in the click handler.
        val navigator = LocalNavigator.current
        // Without a provided top bar state the title and back button are skipped, but the list
        // still renders. The click lambda is remembered with navigator as its key, so
        // recompositions reuse it until the navigator changes.
        LocalTopBarState.current?.properties(
            title = stringResource(Res.string.third_party_images),
            navigationIcon = {
                IconButton(onClick = remember(navigator) { { navigator?.pop() } }) {
                    // A null contentDescription gives accessibility services no label for this
                    // icon.
                    Icon(Icons.AutoMirrored.Default.ArrowBack, contentDescription = null)
                }
            },
        )

        // The array is rebuilt on every recomposition, and it passes to the view in this order. No
        // entry sets a license, so each one takes the default from ThirdPartyAsset.
        val assets = arrayOf(
            ThirdPartyAsset(
                name = "PDF icon",
                author = "Jordan Sample",
                link = "https://www.flaticon.com/authors/jordan-sample",
            ),
            ThirdPartyAsset(
                name = "injection, cloud, ecg icon, pawprint",
                author = "Freepik",
                link = "https://www.flaticon.com/authors/freepik",
            ),
            ThirdPartyAsset(
                name = "ferret icons",
                author = "Icongeek26",
                link = "https://www.flaticon.com/free-icons/ferret",
            ),
            ThirdPartyAsset(
                name = "calendar",
                author = "SmashIcons",
                link = "https://www.flaticon.com/authors/smashicons",
            ),
            ThirdPartyAsset(
                name = "check icon",
                author = "RoundIcons",
                link = "https://www.flaticon.com/authors/roundicons",
            ),
            ThirdPartyAsset(
                name = "433-checked-done",
                author = "LottieFilez",
                link = "https://lottiefiles.com/433-checked-done",
            ),
            ThirdPartyAsset(
                name = "loader infinite loop",
                author = "Casey Example",
                link = "https://lottiefiles.com/13592-loader-infinite-loop",
            ),
            ThirdPartyAsset(
                name = "connection error",
                author = "Morgan Placeholder",
                link = "https://lottiefiles.com/4386-connection-error",
            ),
            ThirdPartyAsset(
                name = "dancing dog",
                author = "Riley Demo",
                link = "https://lottiefiles.com/7566-dancing-dog",
            ),
        )

        // The spread copies the array into a List. fillMaxSize(1f) takes the full width and
        // height.
        ThirdPartyAssetsView(
            Modifier.fillMaxSize(1f),
            listOf(*assets),
        )
    }
}
