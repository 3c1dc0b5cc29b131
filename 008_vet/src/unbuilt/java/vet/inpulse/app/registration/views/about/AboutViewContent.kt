/*
 * Renders an about section as one lazy-list item: a logo that cross-fades when the dark-mode flag
 * changes, version lines, one small line per backend configuration entry, and three tappable rows.
 * The class holds every displayed value and callback as constructor state, and invoke lays them
 * out in one column. It can only be called where a LazyItemScope is in context. Taps are not
 * handled here but passed on to the caller's lambdas.
 */
package vet.inpulse.app.registration.views.about

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.togetherWith
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.inpulse_libraries_version
import zalnenex.app.generated.resources.inpulse_logo_branco
import zalnenex.app.generated.resources.inpulse_logo_branco_dark
import zalnenex.app.generated.resources.software_version
import zalnenex.app.generated.resources.third_party_images
import zalnenex.app.generated.resources.third_party_libraries
import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.stringResource

private class AboutViewContent(
    private val darkMode: Boolean,
    private val softwareVersion: String,
    private val libsVersion: String,
    private val backendConfigList: List<String>,
    private val onOpenLogViewRequest: () -> Unit,
    private val onReleaseNotesClicked: () -> Unit,
    private val onThirdPartyLibrariesClicked: () -> Unit,
    private val onThirdPartyImagesClicked: () -> Unit,
) {

    @Composable
    context(_: LazyItemScope)
    /**
     * The operator lets an instance be called like a composable function; the LazyItemScope
     * context parameter limits callers to lazy-list items, though the body does not use it.
     */
    operator fun invoke() {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The animation is keyed on the drawable, so switching darkMode from false to true
            // swaps the light logo for the dark one with a simultaneous fade in and fade out. If
            // the flag is unchanged, nothing animates. Taps on the logo reach onOpenLogViewRequest
            // through AboutLogoContent.
            AnimatedContent(
                targetState = darkMode.logo,
                transitionSpec = { fadeIn() togetherWith fadeOut() },
                content = AboutLogoContent(onOpenLogViewRequest),
            )
            // The resource string is a format string, and softwareVersion fills its argument.
            Text(stringResource(Res.string.software_version, softwareVersion))
            Text(stringResource(Res.string.inpulse_libraries_version, libsVersion))
            // An empty list adds no lines, and duplicate entries are shown once each.
            backendConfigList.forEach {
                Text(it, style = MaterialTheme.typography.bodySmall)
            }
            // This inner column has no spacing, so the rows stack flush instead of taking the
            // outer 8dp gap.
            Column {
                // The click area spans the full width and includes the divider, so a tap anywhere
                // across the row calls onReleaseNotesClicked.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onReleaseNotesClicked)
                ) {
                    HorizontalDivider(modifier = Modifier.fillMaxWidth())
                    // This label is a literal, while the other two labels come from string
                    // resources.
                    Text(
                        "Release Notes",
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onThirdPartyLibrariesClicked)
                ) {
                    HorizontalDivider(modifier = Modifier.fillMaxWidth())
                    Text(
                        stringResource(Res.string.third_party_libraries),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                }
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(onClick = onThirdPartyImagesClicked)
                ) {
                    HorizontalDivider(modifier = Modifier.fillMaxWidth())
                    Text(
                        stringResource(Res.string.third_party_images),
                        modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp)
                    )
                    // Only the last row adds a bottom divider, so each row's top divider separates
                    // it from the row above and this one closes the list.
                    HorizontalDivider(modifier = Modifier.fillMaxWidth())
                }
            }
        }
    }

    // Logo variant matching the dark-mode flag
    private val Boolean.logo: DrawableResource
        get() = when (this) {
            true -> Res.drawable.inpulse_logo_branco_dark
            else -> Res.drawable.inpulse_logo_branco
        }
}
