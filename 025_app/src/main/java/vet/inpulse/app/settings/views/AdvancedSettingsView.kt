/*
 * Shows an advanced settings screen whose only entry is a graphics API picker inside a scrollable
 * list. AdvancedSettingsView reads its width through BoxWithConstraints, turns that width into a
 * row-or-column layout flag, and asks the current platform for its graphics APIs once. It shows
 * GraphicsApiSelectionItem only when that list is non-empty. The item fills a dropdown with those
 * APIs, labels each one through displayLabel, and reports the user's pick through the callback.
 * The caller owns the selected value, and a vertical scrollbar shares the list's LazyListState.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.graphics_api
import zalnenex.app.generated.resources.graphics_api_angle_auto
import zalnenex.app.generated.resources.graphics_api_angle_d3d11
import zalnenex.app.generated.resources.graphics_api_angle_gl
import zalnenex.app.generated.resources.graphics_api_angle_gles
import zalnenex.app.generated.resources.graphics_api_angle_metal
import zalnenex.app.generated.resources.graphics_api_angle_swiftshader
import zalnenex.app.generated.resources.graphics_api_angle_vulkan
import zalnenex.app.generated.resources.graphics_api_auto
import zalnenex.app.generated.resources.graphics_api_gles
import zalnenex.app.generated.resources.graphics_api_wgpu_auto
import zalnenex.app.generated.resources.graphics_api_wgpu_d3d12
import zalnenex.app.generated.resources.graphics_api_wgpu_metal
import zalnenex.app.generated.resources.graphics_api_wgpu_vulkan
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.registration.views.shared.GenericListDropdownMenu
import vet.inpulse.app.shared.preferences.subTypes.GraphicsApi
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.shared.models.NativePlatform

/**
 * The selection is not held here: selectedGraphicsApi comes in and a pick only goes out through
 * onSelectedGraphicsApiChanged, so the caller must store the new value and pass it back before the
 * dropdown shows it.
 */
@Composable
fun AdvancedSettingsView(
    modifier: Modifier,
    selectedGraphicsApi: GraphicsApi,
    onSelectedGraphicsApiChanged: (GraphicsApi) -> Unit,
) {
    // Starts at 0.dp, so the first composition uses the column layout until BoxWithConstraints
    // writes the measured width below.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // Narrow layouts stack the setting's label above its control
    val useColumn = remember(viewWidth) {
        // Keyed on viewWidth, so each width change rebuilds the flag; for example 380.dp gives
        // true (column) and 600.dp gives false (row).
        derivedStateOf {
            viewWidth < 420.dp
        }
    }
    val lazyListState = rememberLazyListState()
    // The adapter wraps the same lazyListState as the LazyColumn, so the scrollbar thumb follows
    // the list's scroll position.
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)
    // Computed once and kept across recompositions; the platform is not asked again while this
    // view stays composed.
    val availableGraphicsApis = remember { availableGraphicsApisForCurrentPlatform() }

    BoxWithConstraints(modifier = modifier) {
        // Each new maxWidth is written into viewWidth during composition, which rekeys useColumn
        // above.
        viewWidth = maxWidth

        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            state = lazyListState,
        ) {
            // When the platform offers no APIs the item is skipped, which also keeps first() in
            // GraphicsApiSelectionItem from running on an empty list.
            if (availableGraphicsApis.isNotEmpty()) {
                item {
                    GraphicsApiSelectionItem(
                        availableGraphicsApis = availableGraphicsApis,
                        selectedGraphicsApi = selectedGraphicsApi,
                        onSelectedGraphicsApiChanged = onSelectedGraphicsApiChanged,
                        useColumn = useColumn.value,
                    )
                }
            }
        }

        // Placed after the list in the same box, so it is drawn over the list at the right edge,
        // centred vertically.
        InpScrollbarView(
            rememberAdapterScroll,
            modifier = Modifier.align(Alignment.CenterEnd),
            isVertical = true,
        )
    }
}

@Composable
private fun GraphicsApiSelectionItem(
    availableGraphicsApis: List<GraphicsApi>,
    selectedGraphicsApi: GraphicsApi,
    onSelectedGraphicsApiChanged: (GraphicsApi) -> Unit,
    useColumn: Boolean,
) {
    // Fall back to the first option when the stored API isn't offered on this platform
    val displayValue = if (availableGraphicsApis.contains(selectedGraphicsApi)) {
        selectedGraphicsApi
    } else {
        // first() would throw on an empty list, which the isNotEmpty check in AdvancedSettingsView
        // prevents. For example, a stored AUTO with a list starting at ANGLE_AUTO shows
        // ANGLE_AUTO. The fallback is only displayed and is not written back through the callback.
        availableGraphicsApis.first()
    }

    SettingsSectionItemView(
        title = stringResource(Res.string.graphics_api).toAnnotatedString(),
        useColumn = useColumn,
        icon = ComposableSingletonsAdvancedSettingsViewKt.`lambda$-1744376403`,
        content = {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 4.dp, bottom = 4.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // A chosen item is passed unchanged to onSelectedGraphicsApiChanged, and
                // getItemText maps each entry to its localized label.
                GenericListDropdownMenu(
                    modifier = Modifier
                        .border(
                            width = 1.dp,
                            color = MaterialTheme.colorScheme.onSurface,
                            shape = MaterialTheme.shapes.small
                        ),
                    contentColor = MaterialTheme.colorScheme.onSurface,
                    value = displayValue,
                    items = availableGraphicsApis,
                    getItemText = { it.displayLabel() },
                    onItemSelected = onSelectedGraphicsApiChanged,
                )
            }
        },
    )
}

@Composable
private fun GraphicsApi.displayLabel(): String {
    // The when is used as an expression with no else branch, so every GraphicsApi constant must
    // have a case here and a new constant fails compilation until it gets a label.
    return when (this) {
        GraphicsApi.AUTO -> stringResource(Res.string.graphics_api_auto)
        GraphicsApi.ANGLE_AUTO -> stringResource(Res.string.graphics_api_angle_auto)
        GraphicsApi.WGPU_AUTO -> stringResource(Res.string.graphics_api_wgpu_auto)
        GraphicsApi.ANGLE_D3D11 -> stringResource(Res.string.graphics_api_angle_d3d11)
        GraphicsApi.ANGLE_GL -> stringResource(Res.string.graphics_api_angle_gl)
        GraphicsApi.ANGLE_GL_ES -> stringResource(Res.string.graphics_api_angle_gles)
        GraphicsApi.ANGLE_VULKAN -> stringResource(Res.string.graphics_api_angle_vulkan)
        GraphicsApi.ANGLE_METAL -> stringResource(Res.string.graphics_api_angle_metal)
        GraphicsApi.ANGLE_SWIFTSHADER -> stringResource(Res.string.graphics_api_angle_swiftshader)
        GraphicsApi.WGPU_DX12 -> stringResource(Res.string.graphics_api_wgpu_d3d12)
        GraphicsApi.WGPU_VULKAN -> stringResource(Res.string.graphics_api_wgpu_vulkan)
        GraphicsApi.WGPU_METAL -> stringResource(Res.string.graphics_api_wgpu_metal)
        GraphicsApi.OPENGL_ES -> stringResource(Res.string.graphics_api_gles)
    }
}

fun availableGraphicsApisForCurrentPlatform(): List<GraphicsApi> {
    // with(GraphicsApi) brings an availableGraphicsApis extension declared in GraphicsApi's scope
    // into reach for NativePlatform.current, and toList turns its result into a List in iteration
    // order, which becomes the dropdown order.
    return with(GraphicsApi) { NativePlatform.current.availableGraphicsApis() }.toList()

}
