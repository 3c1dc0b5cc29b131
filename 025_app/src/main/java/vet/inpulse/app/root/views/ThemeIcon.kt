package vet.inpulse.app.root.views

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DarkMode
import androidx.compose.material.icons.filled.LightMode
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import org.koin.compose.koinInject
import vet.inpulse.app.shared.preferences.AppPreferences
import vet.inpulse.app.shared.preferences.subTypes.ThemeMode
import vet.inpulse.app.theme.LocalIsDarkTheme

/**
 * The drawer's theme switch: shows the icon of the theme in use and switches the app's main theme
 * to the other one when clicked.
 */
@Composable
fun ThemeIcon(modifier: Modifier = Modifier) {
    val preferences: AppPreferences = koinInject()
    val isDark = LocalIsDarkTheme.current
    // The click stores the opposite of the theme in use, not of the stored preference, so it
    // always stores an explicit LIGHT or DARK.
    IconButton(
        modifier = modifier,
        onClick = { preferences.setMainThemeMode(if (isDark) ThemeMode.LIGHT else ThemeMode.DARK) },
    ) {
        Icon(
            imageVector = if (isDark) Icons.Default.DarkMode else Icons.Default.LightMode,
            contentDescription = null,
        )
    }
}
