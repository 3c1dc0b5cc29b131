/*
 * Builds the detail screen for a telemedicine center: a logo area, the center's name, legal name
 * and document, a notice when features are locked, and three navigation entries, all inside a
 * scrollable list with an overlaid scrollbar. All data and actions come in as parameters and
 * callbacks, so the screen keeps no state of its own beyond the list scroll position and a derived
 * delete-button flag. Admin rights and premium privileges combine into one gate, which decides
 * whether the logo is clickable, whether the change and delete buttons appear, and whether the
 * navigation entries call their callbacks. The logo area switches first on the loading flag and
 * then on the LogoState variant, each switch animated.
 */
package vet.inpulse.app.root.views.telemedControl

import androidx.compose.animation.AnimatedContent
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DeleteForever
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.LocationCity
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.SettingsSystemDaydream
import androidx.compose.material.icons.filled.ViewList
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import coil3.compose.LocalPlatformContext
import coil3.compose.SubcomposeAsyncImage
import coil3.request.ImageRequest
import coil3.request.crossfade
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiologist
import zalnenex.app.generated.resources.center_features_admin_required
import zalnenex.app.generated.resources.center_has_no_privileges
import zalnenex.app.generated.resources.change_logo
import zalnenex.app.generated.resources.clinics_text
import zalnenex.app.generated.resources.error_to_load_image
import zalnenex.app.generated.resources.summary_report_text
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.LocalImageLoader
import vet.inpulse.app.settings.views.SettingsSectionItemView
import vet.inpulse.app.settings.views.SettingsSectionView
import vet.inpulse.app.shared.utils.LogoState
import vet.inpulse.app.shared.utils.formatAsStringOrDashIfNull
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter

/**
 * Stateless composable: the caller owns every value and reacts to every callback.
 * logoUploadingPercentage is used as a fraction: it is passed straight to a progress ring and
 * multiplied by 100 for the label, so 0.5 shows a half ring and "50%".
 */
@Composable
fun TelemedicineCenterDetailsView(
    modifier: Modifier = Modifier,
    centerName: String,
    isAdmin: Boolean,
    hasPremiumPrivileges: Boolean,
    legalName: String,
    document: String,
    logoState: LogoState?,
    logoUploadingPercentage: Float?,
    isLoading: Boolean,
    onChangeLogoRequest: () -> Unit,
    onDeleteLogoRequest: () -> Unit,
    onImageClick: () -> Unit,
    onOpenCardiologistListRequest: () -> Unit,
    onOpenClinicsRequest: () -> Unit,
    onOpenReportsRequest: () -> Unit,
) {
    // Shared by the outer box, the inner box and the placeholder icon, so every logo state fills
    // the same 150dp square.
    val logoSize = 150.dp
    // The list state is handed to the scrollbar adapter, so the scrollbar follows this
    // LazyColumn's position.
    val listState = rememberLazyListState()
    val adapterScroll = inpRememberLazyListScrollbarAdapter(listState)
    // Both conditions must hold: an admin of a center without premium privileges gets false, and
    // so does a premium center viewed by a non-admin.
    val canInteract = isAdmin && hasPremiumPrivileges
    // Keyed on logoState and canInteract, so the flag is recomputed whenever either changes. Only
    // NoLogo hides the button; Failed, Ready, Uploading and a null logoState all show it when
    // canInteract is true.
    val showDeleteLogoButton by remember(logoState, canInteract) {
        mutableStateOf(canInteract && logoState !is LogoState.NoLogo)
    }
    // The Box stacks the scrollbar over the list instead of placing it beside it.
    Box(
        modifier = modifier,
    ) {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = listState,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The whole header (logo, buttons, name lines) is one lazy item, so it scrolls as a
            // single block.
            item {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    // Padding goes on before the clip and size, so the rounded 150dp square sits
                    // inside 8dp of vertical spacing.
                    Box(
                        modifier = Modifier
                            .padding(
                                vertical = 8.dp,
                            )
                            .clip(MaterialTheme.shapes.medium)
                            .size(logoSize)
                            .then(
                                if (canInteract) {
                                    // When canInteract is false an empty Modifier is chained, so
                                    // the logo gets no click handling or ripple.
                                    Modifier.clickable(
                                        onClick = onImageClick,
                                    )
                                } else Modifier
                            ),
                        contentAlignment = Alignment.Center
                    ) {
                        // Switches between the loading spinner and the logo content with an
                        // animated transition whenever isLoading changes.
                        AnimatedContent(
                            isLoading
                        ) { loading ->
                            if (loading) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(36.dp),
                                )
                            } else {
                                // Uses the same padding, clip, size and click handling as the
                                // outer box, so the logo content is also clickable when
                                // canInteract is true.
                                Box(
                                    modifier = Modifier
                                        .padding(
                                            vertical = 8.dp,
                                        )
                                        .clip(MaterialTheme.shapes.medium)
                                        .size(logoSize)
                                        .then(
                                            if (canInteract) {
                                                Modifier.clickable(
                                                    onClick = onImageClick,
                                                )
                                            } else Modifier
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // A second animated switch keyed on logoState, so moving
                                    // between upload, ready, failed and placeholder also animates.
                                    AnimatedContent(logoState) { state ->
                                        when (state) {
                                            is LogoState.Failed -> {
                                                Text(
                                                    text = stringResource(Res.string.error_to_load_image),
                                                    style = MaterialTheme.typography.bodyMedium,
                                                )
                                            }

                                            is LogoState.Ready -> {
                                                // The platform context comes from the composition,
                                                // which is why the request is built inside this
                                                // branch.
                                                val context = LocalPlatformContext.current
                                                // The request carries the logo URL and enables
                                                // crossfade, so the image fades in once loaded
                                                // instead of appearing abruptly.
                                                val request = ImageRequest.Builder(context)
                                                    .data(state.url)
                                                    .crossfade(true)
                                                    .build()
                                                // The image loader is read with currentOrThrow, so
                                                // composing this branch without a provided
                                                // LocalImageLoader throws. ContentScale.Inside
                                                // scales a large image down to the square and leaves
                                                // a small one at its own size. A spinner fills the
                                                // slot while loading.
                                                SubcomposeAsyncImage(
                                                    model = request,
                                                    contentDescription = null,
                                                    imageLoader = LocalImageLoader.currentOrThrow,
                                                    contentScale = ContentScale.Inside,
                                                    modifier = Modifier
                                                        .aspectRatio(1f)
                                                        .wrapContentSize(),
                                                    loading = {
                                                        CircularProgressIndicator()
                                                    },
                                                )
                                            }

                                            is LogoState.Uploading -> {
                                                // The ring and the percentage label are both centred
                                                // in this Box, so the text sits in the middle of the
                                                // ring.
                                                Box(
                                                    contentAlignment = Alignment.Center
                                                ) {
                                                    // With a null percentage the Uploading branch draws
                                                    // nothing, leaving the square empty until a value
                                                    // arrives.
                                                    logoUploadingPercentage?.let { percentage ->
                                                        CircularProgressIndicator(
                                                            progress = {
                                                                percentage
                                                            },
                                                            modifier = Modifier.size(96.dp),
                                                        )
                                                        // The fraction is scaled before formatting: 0.42
                                                        // becomes 42 and is then formatted by the helper
                                                        // with argument 0 before the percent sign is added.
                                                        Text(
                                                            text = "${percentage.times(100).formatAsStringOrDashIfNull(0)}%",
                                                            style = MaterialTheme.typography.bodyMedium,
                                                        )
                                                    }
                                                }
                                            }

                                            else -> {
                                                // Every other state, including NoLogo and a null
                                                // logoState, shows a placeholder icon at the full
                                                // logo size.
                                                Icon(
                                                    imageVector = Icons.Default.SettingsSystemDaydream,
                                                    contentDescription = null,
                                                    modifier = Modifier.size(logoSize),
                                                )
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Without canInteract this Row has no children, but it stays in the column and
                    // still takes part in its 8dp spacing.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.Center,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        if (canInteract) {
                            Button(
                                onClick = onChangeLogoRequest,
                                modifier = Modifier.padding(start = 8.dp),
                            ) { Text(text = stringResource(Res.string.change_logo)) }
                            // The delete action appears only next to the change button and only
                            // when a logo state other than NoLogo is present.
                            if (showDeleteLogoButton) {
                                IconButton(
                                    onClick = onDeleteLogoRequest,
                                ) {
                                    Icon(
                                        imageVector = Icons.Default.DeleteForever,
                                        contentDescription = null
                                    )
                                }
                            }
                        }
                    }
                    // Adds 8dp on top of the column's own 8dp spacing, separating the buttons from
                    // the name lines.
                    Spacer(modifier = Modifier.height(8.dp))

                    // The center name is always shown, even when blank, unlike the legal name and
                    // document below.
                    Text(
                        text = centerName,
                        style = MaterialTheme.typography.titleMedium,
                    )

                    // Blank legal names, including whitespace-only ones, are left out, so no empty
                    // line or extra spacing gap appears.
                    if (legalName.isNotBlank()) {
                        Text(
                            text = legalName,
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }

                    // The document line follows the same blank check and uses a muted colour to
                    // set it apart from the legal name.
                    if (document.isNotBlank()) {
                        Text(
                            text = document,
                            style = MaterialTheme.typography.bodyMedium,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }

                    Spacer(modifier = Modifier.height(16.dp))
                }
            }

            // The notice is its own lazy item and exists only when features are locked. The admin
            // check comes first: a non-admin sees the admin-required message even when the center
            // also lacks privileges; only an admin of a non-premium center sees the privileges
            // message.
            if (!canInteract) {
                val requirementMessage = if (!isAdmin) {
                    Res.string.center_features_admin_required
                } else {
                    Res.string.center_has_no_privileges
                }
                // Info icon and message sit side by side with 16dp side insets, so the text does
                // not run into the screen edges.
                item {
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(
                            imageVector = Icons.Default.Info,
                            contentDescription = null,
                        )
                        Text(
                            text = stringResource(requirementMessage),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                }
            }

            // The three entries are shown to every user. Without canInteract a tap is still
            // accepted but does nothing, because each onClick checks the gate before calling its
            // callback.
            SettingsSectionView {
                SettingsSectionItemView(
                    title = stringResource(Res.string.cardiologist).toAnnotatedString(),
                    onClick = {
                        if (canInteract) {
                            // Reached only when the user is an admin of a center with premium
                            // privileges.
                            onOpenCardiologistListRequest()
                        }
                    },
                    icon = { Icon(Icons.Default.Person, null) }
                )
                // Dividers go only between entries, so two dividers separate three items.
                HorizontalDivider()
                SettingsSectionItemView(
                    title = stringResource(Res.string.clinics_text).toAnnotatedString(),
                    onClick = {
                        if (canInteract) {
                            // Same gate as the cardiologist entry; without privileges the clinics
                            // screen is never requested.
                            onOpenClinicsRequest()
                        }
                    },
                    icon = { Icon(Icons.Default.LocationCity, null) }
                )
                HorizontalDivider()
                SettingsSectionItemView(
                    title = stringResource(Res.string.summary_report_text).toAnnotatedString(),
                    onClick = {
                        if (canInteract) {
                            // Same gate again, so reports cannot be opened from a locked center.
                            onOpenReportsRequest()
                        }
                    },
                    icon = { Icon(Icons.Default.ViewList, null) }
                )
            }
        }
        // Drawn after the list so it sits above it, pinned to the vertical centre of the end edge
        // and driven by the adapter built from the list state.
        InpScrollbarView(
            adapter = adapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}
