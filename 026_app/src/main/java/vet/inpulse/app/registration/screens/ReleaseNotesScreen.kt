/*
 * Shows the app's release notes as a Voyager screen: the body renders a Markdown file bundled in
 * resources, chosen by the current locale's language. The top bar closes the window through the
 * window controller from the composition, and its action opens the full release-notes web page for
 * the same language. On iOS, opening that page also closes this window and, when one was passed
 * in, the main window.
 */
package vet.inpulse.app.registration.screens

import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.List
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.currentOrThrow

import com.mikepenz.markdown.m3.Markdown
import com.mikepenz.markdown.model.rememberMarkdownState

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.close_text
import zalnenex.app.generated.resources.release_notes
import zalnenex.app.generated.resources.view_all_release_notes

import org.jetbrains.compose.resources.stringResource
import org.koin.compose.koinInject

import vet.inpulse.app.DummyLocale
import vet.inpulse.app.LocalWindowController
import vet.inpulse.app.shared.utils.ResourceOpener
import vet.inpulse.app.shared.views.InpTooltipView
import vet.inpulse.app.shared.window.WindowController
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

/**
 * isCloseIcon only picks the navigation icon; both icons close the window the same way.
 * mainWindowController is only used on the iOS path.
 */
class ReleaseNotesScreen(
    private val isCloseIcon: Boolean = false,
    private val mainWindowController: WindowController? = null
) : Screen {

    @Composable
    override fun Content() {
        val opener = koinInject<ResourceOpener>()
        val locale = DummyLocale.current
        // currentOrThrow throws when no window controller has been provided, so this screen must
        // be shown inside a provider for LocalWindowController.
        val windowController = LocalWindowController.currentOrThrow

        Scaffold(
            topBar = {
                TopAppBar(
                    title = { Text(stringResource(Res.string.release_notes)) },
                    navigationIcon = {
                        IconButton(onClick = windowController::close) {
                            Icon(
                                if (isCloseIcon) Icons.Default.Close else Icons.AutoMirrored.Filled.ArrowBack,
                                stringResource(Res.string.close_text)
                            )
                        }
                    },
                    actions = {
                        InpTooltipView(contentDescription = stringResource(Res.string.view_all_release_notes)) {
                            // The language code becomes a path segment, so "pt" gives a URL ending
                            // in "/pt/releases".
                            IconButton(onClick = {
                                opener.openUrl("https://app.product.example/" + locale.language + "/releases")
                                // On iOS, this window and the main one are closed after opening the link
                                if (NativePlatform.current == KotlinPlatform.Ios) {
                                    // This window is closed first, then the main one; a null main
                                    // controller is skipped by the safe call.
                                    windowController.close()
                                    mainWindowController?.close()
                                }
                            }) {
                                // The surrounding tooltip supplies the description, so the icon
                                // itself has none.
                                Icon(Icons.AutoMirrored.Filled.List, contentDescription = null)
                            }
                        }
                    }
                )
            },
            contentWindowInsets = WindowInsets(0)
        ) { paddingValues ->
            val state = rememberMarkdownState {
                // The path follows the language, so "en" reads files/release_notes/en.md, decoded
                // as UTF-8.
                Res.readBytes("files/release_notes/${locale.language}.md").decodeToString()
            }
            // The loading indicator shows until the file has been read. Because
            // contentWindowInsets is zero, paddingValues only reserves space for the top bar.
            Markdown(
                state,
                modifier = Modifier.fillMaxSize().padding(paddingValues),
                loading = { CircularProgressIndicator() }
            )
        }
    }
}
