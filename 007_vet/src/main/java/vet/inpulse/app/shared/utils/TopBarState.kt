/*
 * Holds the top bar's title, visibility, navigation icon and actions as Compose state, so
 * composables that read them recompose when they change; a new instance starts hidden with an
 * empty title.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf

class TopBarState{

    val title = mutableStateOf("")
    val hideTopBar = mutableStateOf(true)
    val navigationIcon = mutableStateOf<@Composable () -> Unit>({})
    val actions = mutableStateOf<@Composable (RowScope.() -> Unit)>({})

    /**
     * Overwrites all four fields at once, so any argument a caller omits resets the bar to visible
     * with an empty icon and empty actions.
     */
    fun properties(
        title: String,
        hideTopBar: Boolean = false,
        navigationIcon: @Composable () -> Unit = {},
        actions: @Composable RowScope.() -> Unit = {}
    ) {
        this.title.value = title
        this.hideTopBar.value = hideTopBar
        this.navigationIcon.value = navigationIcon
        this.actions.value = actions
    }
}
