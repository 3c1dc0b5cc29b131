/*
 * Builds an about screen showing a logo, version texts and a list of backend configuration lines,
 * followed by three clickable rows. The caller supplies every value and callback, and the screen
 * holds no state except its scroll position. A single lazy list state drives both the scrolling
 * column and an overlaid vertical scrollbar, so the two stay in sync. When darkMode changes, the
 * logo switches to another drawable with a crossfade.
 */
package vet.inpulse.app.registration.views.about

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.Image
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.inpuse_logo_image_description
import zalnenex.app.generated.resources.inpulse_libraries_version
import zalnenex.app.generated.resources.inpulse_logo_branco
import zalnenex.app.generated.resources.inpulse_logo_branco_dark
import zalnenex.app.generated.resources.software_version
import zalnenex.app.generated.resources.third_party_images
import zalnenex.app.generated.resources.third_party_libraries
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Every click is forwarded to one of the four callbacks. The composable only renders what it is
 * given.
 */
@Composable
fun AboutView(
    modifier: Modifier,
    darkMode: Boolean,
    softwareVersion: String,
    libsVersion: String,
    backendConfigList: List<String>,
    onThirdPartyLibrariesClicked: () -> Unit,
    onThirdPartyImagesClicked: () -> Unit,
    onOpenLogViewRequest: () -> Unit,
    onReleaseNotesClicked: () -> Unit,
) {
    // The list and the scrollbar adapter share this state, so the scrollbar tracks the list's
    // scroll offset. It is remembered across recompositions, so the position survives redraws.
    val lazyListState = rememberLazyListState()
    val scrollbarAdapter = inpRememberLazyListScrollbarAdapter(lazyListState)
    // The Box lets the scrollbar overlay the list rather than sit beside it.
    Box(
        contentAlignment = Alignment.TopStart
    ) {
        // The caller's modifier sizes the list, and the Box wraps around it, so the scrollbar
        // aligns to the list's bounds.
        LazyColumn(
            state = lazyListState,
            modifier = modifier,
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // All content is a single item, so the list has one element and scrolling moves within
            // that element.
            item{
                Column(
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    val originLogoRes =
                        if (darkMode) {
                            Res.drawable.inpulse_logo_branco_dark
                        } else {
                            Res.drawable.inpulse_logo_branco
                        }

                    // The resource is the animation target. Flipping darkMode fades the old logo
                    // out while the new one fades in. Recomposing with the same value runs no
                    // transition.
                    AnimatedContent(originLogoRes, transitionSpec = { fadeIn() togetherWith fadeOut() }) { logoRes ->
                        Image(
                            painter = painterResource(logoRes),
                            contentDescription = stringResource(Res.string.inpuse_logo_image_description),
                            modifier = Modifier.fillMaxWidth()
                                .height(300.dp)
                                .clickable { onOpenLogViewRequest() },
                            contentScale = ContentScale.Crop
                        )
                    }


                    // The version string is passed as a format argument into the localized
                    // resource text.
                    Text(stringResource(Res.string.software_version, softwareVersion))

                    Text(stringResource(Res.string.inpulse_libraries_version, libsVersion))

                    // Each configuration string becomes its own small-text line. An empty list
                    // adds nothing here.
                    backendConfigList.forEach { backendConfig ->
                        Text(backendConfig, style = MaterialTheme.typography.bodySmall)
                    }

                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.Start
                    ) {
                        // The clickable modifier wraps both the divider and the label, and
                        // fillMaxWidth makes the whole row width tappable, not just the text.
                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .clickable{ onReleaseNotesClicked() }) {
                            HorizontalDivider(Modifier.fillMaxWidth())

                            Text(
                                "Release Notes",
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }

                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .clickable{ onThirdPartyLibrariesClicked() }) {
                            HorizontalDivider(Modifier.fillMaxWidth())

                            Text(
                                stringResource(Res.string.third_party_libraries),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )
                        }

                        Column(
                            modifier = Modifier.fillMaxWidth()
                                .clickable{ onThirdPartyImagesClicked() }) {

                            HorizontalDivider(Modifier.fillMaxWidth())

                            Text(
                                stringResource(Res.string.third_party_images),
                                modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                            )

                            // This extra divider closes the last row, so the three rows share four
                            // dividers in total.
                            HorizontalDivider(Modifier.fillMaxWidth())
                        }
                    }
                }
            }
        }

        // The scrollbar is declared after the list, so it draws on top of it, pinned to the
        // vertical centre of the end edge.
        InpScrollbarView(
            scrollbarAdapter, Modifier.align(Alignment.CenterEnd), isVertical = true
        )
    }
}
