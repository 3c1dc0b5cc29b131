/*
 * Shows release notes as Markdown in a Material 3 scaffold, as a Voyager screen. The top bar has a
 * button that asks the window controller to close; it draws a close or back arrow depending on
 * isCloseIcon. A second button opens the full release-notes web page for the current locale's
 * language through a ResourceOpener taken from the Koin scope. The body loads the notes for that
 * locale with loadReleaseNotes and renders them in a scrolling column once loading succeeds.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import cafe.adriel.voyager.core.screen.Screen
import com.mikepenz.markdown.compose.MarkdownSuccess
import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.model.rememberMarkdownState
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.close_text
import zalnenex.app.generated.resources.view_all_release_notes
import org.jetbrains.compose.resources.stringResource
import org.koin.compose.currentKoinScope
import vet.inpulse.app.dummyLocale
import vet.inpulse.app.localWindowController
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.views.InpTooltipView

/**
 * isCloseIcon only chooses which icon is drawn; the button's click action is the same either way.
 */
class ReleaseNotesScreen(
    val isCloseIcon: Boolean = false
) : Screen {
    @Composable
    override fun Content() {
        val scope = currentKoinScope()
        // The opener is resolved once per Koin scope. Keying remember on the scope makes a new
        // scope resolve it again instead of keeping the old instance.
        val opener = remember(scope) { scope.get<ResourceOpener>() }
        // The locale feeds both the language segment of the release-notes URL and the notes that
        // are loaded. A locale change re-keys both remembered lambdas.
        val locale = dummyLocale.current
        Scaffold(
            topBar = {
                TopAppBar(
                    title = {  },
                    navigationIcon = {
                        val controller = localWindowController.current
                        IconButton(
                            onClick = remember(controller) { {
                                // Because of the safe call, the click does nothing when no window
                                // controller is provided.
                                controller?.close()
                            } }
                        ) {
                            // Both icon variants share the close_text content description.
                            Icon(
                                if (isCloseIcon) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack,
                                contentDescription = stringResource(Res.string.close_text)
                            )
                        }
                    },
                    actions = {
                        InpTooltipView(
                            text = stringResource(Res.string.view_all_release_notes),
                            content = {
                                IconButton(
                                    onClick = remember(opener, locale) { {
                                        // Only the language code is used, so a locale for
                                        // Portuguese in Brazil yields the segment pt rather than a
                                        // regional tag.
                                        opener.openUrl(
                                            "https://app.product.example/${locale.language}/releases"
                                        )
                                    } }
                                ) {
                                    Icon(
                                        Icons.AutoMirrored.Filled.OpenInNew,
                                        stringResource(Res.string.view_all_release_notes)
                                    )
                                }
                            }
                        )
                    }
                )
            }
        ) {padding ->
            // The notes are loaded lazily by the markdown state, once per locale
            val markdown = rememberMarkdownState(
                content = remember(locale) { suspend { loadReleaseNotes(locale) } }
            )
            // The Scaffold padding keeps the notes below the top bar. The success slot adds
            // verticalScroll to the modifier so notes taller than the screen can scroll.
            Markdown(
                markdownState = markdown,
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
                success = { state, components, modifier ->
                    MarkdownSuccess(state, components, modifier.verticalScroll(rememberScrollState()))
                }
            )
        }
    }
}
