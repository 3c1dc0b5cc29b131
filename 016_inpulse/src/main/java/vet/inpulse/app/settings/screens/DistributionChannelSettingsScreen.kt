/*
 * Shows the distribution channel settings as a Voyager screen. It takes preferences, the channel
 * switcher, the URL opener and the close guard from Koin and passes them to
 * DistributionChannelSettingsView with the channel derived from the build's publish type. The last
 * requested channel name is read from preferences as state, and the view writes it back through
 * the switch callback. The shared top bar gets a title and a back button.
 */
package vet.inpulse.app.settings.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.distribution_channel_settings
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject
import vet.inpulse.app.channel.ChannelSwitcher
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.BuildConfiguration
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.lifecycle.AppCloseGuard
import vet.inpulse.app.settings.views.DistributionChannelSettingsView
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.app.shared.utils.ResourceOpener

class DistributionChannelSettingsScreen : Screen {

    @Composable
    override fun Content() {
        val preferencesVM = koinInject<AppPreferences>()
        val channelSwitcher = koinInject<ChannelSwitcher>()
        val resourceOpener = koinInject<ResourceOpener>()
        val appCloseGuard = koinInject<AppCloseGuard>()
        // Collecting as state recomposes the screen whenever the stored name changes, so a switch
        // recorded through onChannelSwitched reaches the view on the next frame.
        val lastRequestedChannelName by preferencesVM.lastRequestedChannel.collectAsState()
        // The channel is built once per composition and keyed on nothing, so it stays fixed at the
        // build's publish type for this screen's lifetime.
        val currentDistributionChannel = remember { DistributionChannel.fromPublishType(BuildConfiguration.PUBLISH_TYPE) }
        // currentOrThrow throws if this screen is composed without an enclosing Navigator; the top
        // bar state below has the same requirement.
        val navigator = LocalNavigator.currentOrThrow
        val windowController = LocalWindowController.current
        val topBarState = LocalTopBarState.currentOrThrow

        // The title and navigation icon are set again on every composition of this screen.
        topBarState.properties(
            title = stringResource(Res.string.distribution_channel_settings),
            navigationIcon = {
                IconButton(
                    onClick = {
                        // Go back, or close the window when there is nothing to go back to
                        if (navigator.canPop) {
                            navigator.pop()
                        } else {
                            // The window controller may be absent, and then tapping back on the
                            // root screen does nothing.
                            windowController?.close()
                        }
                    },
                    content = { AppBarBackButtonIcon() },
                )
            },
        )

        DistributionChannelSettingsView(
            modifier = Modifier.fillMaxSize(),
            currentChannel = currentDistributionChannel,
            lastRequestedChannelName = lastRequestedChannelName,
            channelSwitcher = channelSwitcher,
            appCloseGuard = appCloseGuard,
            onChannelSwitched = remember(preferencesVM) {
                { name -> preferencesVM.setLastRequestedChannel(name) }
            },
            onOpenUrl = remember(resourceOpener) { { url -> resourceOpener.openUrl(url) } },
        )
    }
}

/**
 * The back arrow shown in the app bar.
 */
@Composable
private fun AppBarBackButtonIcon() {
    // With a null content description, the icon itself provides no spoken label.
    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
}
