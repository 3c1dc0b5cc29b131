/*
 * Keeps a set of composable lambdas as fields of one singleton object, so each field holds a
 * single lambda instance for the life of the process. Most fields draw a single icon with a null
 * contentDescription. Others pass a localized string to SettingsItemDescriptionView, lay out an
 * icon beside a text in a Row, or compose nothing. The fields share no state with each other, but
 * each is an internal var, so any code in the module that reassigns one changes what every later
 * reader receives. Strings and the cardiology drawable come from the generated Res class and are
 * resolved when a lambda runs inside a composition, not when the object is created.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.FeaturedPlayList
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.DeviceThermostat
import androidx.compose.material.icons.filled.Memory
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.Power
import androidx.compose.material.icons.filled.Router
import androidx.compose.material.icons.filled.Timeline
import androidx.compose.material.icons.filled.Translate
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.outlined.CloudDownload
import androidx.compose.material.icons.outlined.MonitorHeart
import androidx.compose.material.icons.outlined.NewReleases
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PictureAsPdf
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.always_show_acquisition_bars_support_text
import zalnenex.app.generated.resources.cardiology
import zalnenex.app.generated.resources.experimental_mode_support_text
import zalnenex.app.generated.resources.notifications_enable_info_message
import zalnenex.app.generated.resources.open_app_language_settings
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.compose.resources.stringResource
import vet.inpulse.app.shared.views.RowOrColumnScope

/**
 * The field names contain $ and -, so Kotlin code can refer to them only inside backticks.
 */
object `ComposableSingletons$SettingsViewKt` {
    /**
     * Takes a RowScope and a Color as arguments, unlike lambda$317783654, which draws the same
     * FeaturedPlayList icon under a BoxScope receiver; the two are separate instances, so editing
     * one leaves the other unchanged.
     */
    internal var `lambda$42672570`: @Composable ((RowScope, Color) -> Unit) = lambda42672570@{ innerTextField: RowScope, tint: Color ->
        Icon(
            Icons.AutoMirrored.Filled.FeaturedPlayList,
            contentDescription = null,
        )
    }

    /**
     * Draws the same Tune icon as lambda$-149038427 and lambda$-201293570, but with the RowScope
     * and Color parameter list of lambda$42672570.
     */
    internal var `lambda$1292329433`: @Composable ((RowScope, Color) -> Unit) = lambda1292329433@{ innerTextField: RowScope, tint: Color ->
        Icon(
            Icons.Filled.Tune,
            contentDescription = null,
        )
    }

    /**
     * Its body is empty, so invoking it adds nothing to the composition.
     */
    internal var `lambda$1324364722`: @Composable ColumnScope.() -> Unit = {
    }

    /**
     * Takes PaddingValues under a RowOrColumnScope receiver and, with an empty body, likewise
     * emits nothing.
     */
    internal var `lambda$-1979869824`: @Composable RowOrColumnScope.(PaddingValues) -> Unit = {
    }

    /**
     * A null contentDescription marks the icon as decorative, so accessibility services skip it;
     * every Icon in this object is built the same way.
     */
    internal var `lambda$-103420522`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Translate,
            contentDescription = null,
        )
    }

    /**
     * Nests its own Row inside the RowScope receiver, so the icon and the text form a single
     * child, placed from the start edge and aligned to the top.
     */
    internal var `lambda$-1198193224`: @Composable RowScope.() -> Unit = {
        Row(
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            // OpenInNew is auto-mirrored, so in a right-to-left layout it flips horizontally, and
            // Arrangement.Start then puts it on the right, still ahead of the text.
            Icon(
                Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = null,
            )
            // The string is looked up during composition, so it follows the current locale, and
            // bodyMedium is taken from whichever MaterialTheme encloses the call.
            Text(
                stringResource(Res.string.open_app_language_settings),
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    internal var `lambda$1858689556`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Notifications,
            contentDescription = null,
        )
    }

    /**
     * Resolves the notifications message while composing and hands the resulting String to
     * SettingsItemDescriptionView; lambda$-230461053 and lambda$-960079454 follow the same path
     * with their own resources.
     */
    internal var `lambda$-411315569`: @Composable ColumnScope.() -> Unit = {
        SettingsItemDescriptionView(stringResource(Res.string.notifications_enable_info_message))
    }

    internal var `lambda$317783654`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.FeaturedPlayList,
            contentDescription = null,
        )
    }

    /**
     * Unlike its neighbors, this icon is not a Material vector: painterResource loads the
     * cardiology drawable from the generated resources each time the lambda composes.
     */
    internal var `lambda$591107486`: @Composable BoxScope.() -> Unit = {
        Icon(
            painterResource(Res.drawable.cardiology),
            contentDescription = null,
        )
    }

    /**
     * Draws the same Tune icon as lambda$-201293570; each field is its own instance and can be
     * changed or reassigned independently.
     */
    internal var `lambda$-149038427`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Tune,
            contentDescription = null,
        )
    }

    internal var `lambda$-201293570`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Tune,
            contentDescription = null,
        )
    }

    internal var `lambda$1421909487`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Timeline,
            contentDescription = null,
        )
    }

    internal var `lambda$-1898763830`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Power,
            contentDescription = null,
        )
    }

    internal var `lambda$1388866888`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Router,
            contentDescription = null,
        )
    }

    internal var `lambda$-1113388514`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Visibility,
            contentDescription = null,
        )
    }

    internal var `lambda$-230461053`: @Composable ColumnScope.() -> Unit = {
        SettingsItemDescriptionView(
            stringResource(Res.string.always_show_acquisition_bars_support_text),
        )
    }

    /**
     * NewReleases comes from the outlined icon set, as do MonitorHeart, PictureAsPdf,
     * Notifications and CloudDownload below, while lambda$1858689556 uses the filled Notifications
     * icon, so the two notification icons differ in style.
     */
    internal var `lambda$502523901`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Outlined.NewReleases,
            contentDescription = null,
        )
    }

    internal var `lambda$-960079454`: @Composable ColumnScope.() -> Unit = {
        SettingsItemDescriptionView(stringResource(Res.string.experimental_mode_support_text))
    }

    internal var `lambda$-981510983`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.Memory,
            contentDescription = null,
        )
    }

    internal var `lambda$1519211834`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.BrightnessMedium,
            contentDescription = null,
        )
    }

    internal var `lambda$80622758`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Outlined.MonitorHeart,
            contentDescription = null,
        )
    }

    /**
     * VolumeUp is auto-mirrored and flips horizontally in right-to-left layouts, as
     * FeaturedPlayList and OpenInNew do.
     */
    internal var `lambda$1431124493`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.VolumeUp,
            contentDescription = null,
        )
    }

    internal var `lambda$560284824`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Filled.DeviceThermostat,
            contentDescription = null,
        )
    }

    internal var `lambda$34648543`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Outlined.PictureAsPdf,
            contentDescription = null,
        )
    }

    internal var `lambda$787761637`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Outlined.Notifications,
            contentDescription = null,
        )
    }

    /**
     * Like every icon in this object, it takes its size from the Icon defaults and its tint from
     * LocalContentColor of the enclosing content.
     */
    internal var `lambda$1824363121`: @Composable BoxScope.() -> Unit = {
        Icon(
            Icons.Outlined.CloudDownload,
            contentDescription = null,
        )
    }
}
