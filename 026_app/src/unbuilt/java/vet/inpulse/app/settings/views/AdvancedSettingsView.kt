/*
 * Shows an advanced settings screen whose only entry lets the user pick a graphics API from those
 * offered on the running platform. AdvancedSettingsView measures its own width, decides from it
 * whether the section stacks vertically, and lists one selection item in a scrolling column with a
 * scrollbar that is always visible. The options come from availableGraphicsApisForCurrentPlatform
 * and their labels from displayLabel. The choice is only reported through the callback and is not
 * stored here.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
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
import zalnenex.app.generated.resources.graphics_api_auto
import zalnenex.app.generated.resources.graphics_api_direct_x_12
import zalnenex.app.generated.resources.graphics_api_opengl_es
import zalnenex.app.generated.resources.graphics_api_vulkan
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.preferences.subTypes.GraphicsApi
import vet.inpulse.app.shared.utils.toAnnotatedString
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.app.shared.views.inp_scrollbar.inpRememberLazyListScrollbarAdapter
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

@Composable
fun AdvancedSettingsView(
    modifier: Modifier,
    selectedGraphicsApi: GraphicsApi,
    onSelectedGraphicsApiChanged: (GraphicsApi) -> Unit,
) {
    // Starts at 0.dp, so the first composition uses the stacked layout until BoxWithConstraints
    // writes the real width.
    var viewWidth by remember { mutableStateOf(0.dp) }
    // The comparison is strict: 400.dp gives true, while 420.dp gives false and switches to the
    // side-by-side layout.
    val useColumn by remember(viewWidth) { derivedStateOf { viewWidth < 420.dp } }

    val lazyListState = rememberLazyListState()
    // Built from the same lazyListState as the column, so the scrollbar follows the column's
    // scrolling.
    val rememberAdapterScroll = inpRememberLazyListScrollbarAdapter(lazyListState)

    // Computed once and kept across recompositions, because the platform does not change while the
    // app runs.
    val availableGraphicsApis = remember { availableGraphicsApisForCurrentPlatform() }

    BoxWithConstraints(modifier) {
        // Writing this state during composition causes a recomposition whenever the available
        // width changes.
        viewWidth = maxWidth
        LazyColumn(
            Modifier
                .fillMaxSize(),
            state = lazyListState,
        ) {
            // On platforms other than Android and Windows desktop the list is empty, so the column
            // stays empty instead of showing a section with no choices.
            if (availableGraphicsApis.isNotEmpty()) {
                item {
                    GraphicsApiSelectionItem(
                        availableGraphicsApis = availableGraphicsApis,
                        selectedGraphicsApi = selectedGraphicsApi,
                        onSelectedGraphicsApiChanged = onSelectedGraphicsApiChanged,
                        useColumn = useColumn,
                    )
                }
            }
        }
        // Declared after the LazyColumn so it is drawn on top of it, pinned to the right edge.
        InpScrollbarView(
            rememberAdapterScroll,
            Modifier
                .align(Alignment.CenterEnd),
            alwaysVisible = true,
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
    // If the stored value is not offered here, such as DIRECT_X_12 on Android, the first entry
    // AUTO is shown instead and the stored preference is left unchanged. first() needs a non-empty
    // list, which the check in AdvancedSettingsView ensures.
    val displayValue =
        if (selectedGraphicsApi in availableGraphicsApis) selectedGraphicsApi
        else availableGraphicsApis.first()
    SettingsSectionItemView(
        header = stringResource(Res.string.graphics_api).toAnnotatedString(),
        useColumn = useColumn,
        icon = { Icon(Icons.Outlined.Settings, contentDescription = null) },
        content = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(start = 32.dp, top = 4.dp, bottom = 4.dp),
            ) {
                SettingsSingleChoiceSegmentedButtonsView(
                    options = availableGraphicsApis,
                    selectedOption = displayValue,
                    displayText = { it.displayLabel() },
                    onClickNewSelection = onSelectedGraphicsApiChanged,
                )
            }
        },
    )
}

@Composable
private fun GraphicsApi.displayLabel(): String = when (this) {
    GraphicsApi.AUTO -> stringResource(Res.string.graphics_api_auto)
    GraphicsApi.VULKAN -> stringResource(Res.string.graphics_api_vulkan)
    GraphicsApi.OPENGL_ES -> stringResource(Res.string.graphics_api_opengl_es)
    GraphicsApi.DIRECT_X_12 -> stringResource(Res.string.graphics_api_direct_x_12)
}

/**
 * AUTO comes first in each non-empty list, which makes it the fallback shown for a stored value
 * this platform does not offer.
 */
fun availableGraphicsApisForCurrentPlatform(): List<GraphicsApi> = when (NativePlatform.current) {
    KotlinPlatform.Android -> listOf(GraphicsApi.AUTO, GraphicsApi.VULKAN, GraphicsApi.OPENGL_ES)
    KotlinPlatform.Desktop.Win -> listOf(GraphicsApi.AUTO, GraphicsApi.VULKAN, GraphicsApi.DIRECT_X_12)
    else -> emptyList()
}
