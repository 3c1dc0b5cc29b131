/*
 * Provides ready-made composable lambdas that settings screens can pass as slot content: leading
 * icons, description text and a button for opening language settings. Each value is a top-level
 * property, so a single lambda instance is created once and shared by every caller instead of
 * being rebuilt on each recomposition. Every icon has a null contentDescription, so any accessible
 * label must come from the surrounding settings item. String and drawable lookups go through the
 * generated Res accessors and run when a lambda is composed, not when the property is initialised.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FeaturedPlayList
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.DeviceThermostat
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Notifications as OutlinedNotifications
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.cardiology
import zalnenex.app.generated.resources.experimental_mode_support_text
import zalnenex.app.generated.resources.notifications_enable_info_message
import zalnenex.app.generated.resources.open_app_language_settings

import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.shared.views.RowOrColumnScope

/**
 * The empty body lets a caller fill a required slot with content that emits nothing.
 */
internal val emptyColumnContent: @Composable (ColumnScope.() -> Unit) = {
}
/**
 * The PaddingValues argument is ignored. The receiver type RowOrColumnScope is defined in the
 * shared views package.
 */
internal val emptyPaddedContent: @Composable (RowOrColumnScope.(PaddingValues) -> Unit) = {
}

/**
 * This is a plain two-argument lambda (RowScope, Color) rather than a receiver lambda, so callers
 * pass the scope explicitly. The scope is ignored and only the color reaches the tint.
 * widthIn(32.dp) sets a 32dp minimum width with no maximum, and 16dp padding sits outside it, so
 * the icon takes at least 16 + 32 + 16 = 64dp horizontally.
 */
internal val translateRowIcon = @Composable { _: RowScope, color: Color ->
    Icon(
        imageVector = Icons.Default.Translate,
        contentDescription = null,
        modifier = Modifier.padding(16.dp).widthIn(32.dp),
        tint = color
    )
}

internal val translateIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.Translate, contentDescription = null)
}

/**
 * This has the same shape as translateRowIcon, but both arguments are ignored. The icon therefore
 * keeps Icon's default tint from LocalContentColor, and size(32.dp) fixes it at 32dp, or 64dp
 * across including padding.
 */
internal val openInNewRowIcon = @Composable { _: RowScope, _: Color ->
    Icon(
        imageVector = Icons.AutoMirrored.Filled.OpenInNew,
        contentDescription = null,
        modifier = Modifier.padding(16.dp).size(32.dp)
    )
}

/**
 * The RowScope receiver is unused. The inner Row places the icon and the label from the start edge
 * with their tops aligned, so a label that wraps grows downward while the icon stays beside its
 * first line.
 */
internal val openAppLanguageButton: @Composable RowScope.() -> Unit = {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.Top
    ) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null
        )
        Text(
            text = stringResource(Res.string.open_app_language_settings),
            style = MaterialTheme.typography.bodyMedium
        )
    }
}

internal val notificationsIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.Notifications, contentDescription = null)
}

/**
 * The message is wrapped in the shared description view so its styling matches other settings
 * descriptions.
 */
internal val notificationsEnableInfoText: @Composable (ColumnScope.() -> Unit) = {
    SettingsItemDescriptionView(stringResource(Res.string.notifications_enable_info_message))
}

internal val featuredPlayListIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.AutoMirrored.Filled.FeaturedPlayList, contentDescription = null)
}

/**
 * Unlike the vector icons around it, this icon loads a drawable from generated resources through
 * painterResource.
 */
internal val cardiologyIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(painterResource(Res.drawable.cardiology), contentDescription = null)
}

internal val tuneIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.Tune, contentDescription = null)
}

/**
 * This draws the same Tune vector as tuneIcon, but it is a separate instance, so editing one does
 * not change the other.
 */
internal val tuneIcon2: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.Tune, contentDescription = null)
}

internal val timelineIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.Timeline, contentDescription = null)
}

internal val powerIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.Power, contentDescription = null)
}

internal val routerIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.Router, contentDescription = null)
}

internal val newReleasesIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.NewReleases,
            contentDescription = null
        )
}

/**
 * This follows the same pattern as notificationsEnableInfoText, using a different string resource.
 */
internal val experimentalModeSupportText: @Composable (ColumnScope.() -> Unit) = {
    SettingsItemDescriptionView(stringResource(Res.string.experimental_mode_support_text))
}

internal val brightnessMediumIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.BrightnessMedium, contentDescription = null)
}

internal val monitorHeartIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.MonitorHeart,
            contentDescription = null,
        )
}

internal val deviceThermostatIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(Icons.Default.DeviceThermostat, contentDescription = null)
}

/**
 * The outlined Notifications vector is imported under an alias because the filled Notifications
 * vector, used by notificationsIcon, has the same simple name.
 */
internal val outlinedNotificationsIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.OutlinedNotifications,
            contentDescription = null
        )
}

internal val cloudDownloadIcon: @Composable (BoxScope.() -> Unit) = {
        Icon(
            imageVector = Icons.Outlined.CloudDownload,
            contentDescription = null
        )
}
