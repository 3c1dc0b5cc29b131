/*
 * Provides reusable Compose pieces for settings screens: a muted section heading, a settings item
 * line and an indented description text. SettingsSectionItemView draws an optional icon, the
 * title, caller content and an optional trailing icon in one line, laid out as a row or a column
 * depending on useColumn. Below that line, inside an outer Column, it places supportPanel, so that
 * panel always sits underneath whichever layout was chosen. The description's default 32dp start
 * padding is twice the item's default 16dp horizontal padding.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import vet.inpulse.app.shared.views.HorizontalOrVerticalAlignment
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.views.RowOrColumnScope
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.channel.DistributionChannel
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.preferences.subTypes.PdfGenerationEngine
import vet.inpulse.core.models.report.anesthetic_record.TemperatureUnit
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.remember
import vet.inpulse.app.shared.views.InpScrollbarView
import vet.inpulse.app.shared.views.inp_scrollbar.InpVerticalScrollBar
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.material3.TextButton
import androidx.compose.ui.platform.LocalUriHandler
import vet.inpulse.app.IOSAppSettingsUri
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView

/**
 * The default title colour is onSurface at 60% alpha, read from the theme during composition, so
 * it follows the active colour scheme.
 */
@Composable
fun SettingsSectionTitleTextView(
    title: String,
    titleColor: Color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.6f),
) {
    Text(
        modifier = Modifier.fillMaxWidth(),
        text = title,
        color = titleColor,
        style = MaterialTheme.typography.bodySmall,
    )
}

/**
 * Passing any modifier replaces the whole default, so callers lose both fillMaxWidth and the
 * 16dp/4dp padding unless they add them again.
 */
@Composable
fun SettingsSectionItemView(
    modifier: Modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 4.dp),
    title: AnnotatedString,
    useColumn: Boolean = false,
    onClick: (() -> Unit)? = null,
    icon: (@Composable BoxScope.() -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportPanel: @Composable ColumnScope.() -> Unit = {},
    content: @Composable RowOrColumnScope.(PaddingValues) -> Unit = {},
) {
    // The click area is applied before the caller's modifier, so it also covers the padding.
    val mainModifier = if (onClick != null) Modifier.clickable { onClick() } else Modifier
    Column(
        modifier = mainModifier.then(modifier),
    ) {
        // Children are spaced 8dp apart in this order: icon, title, content, trailing icon.
        RowOrColumn(
            modifier = Modifier.fillMaxWidth(),
            useColumn = useColumn,
            alignment = HorizontalOrVerticalAlignment.centerVerticallyOrStart,
            arrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The icon lambda runs inside a centred Box so it gets its BoxScope receiver; when
            // icon is null no child is emitted, so no extra 8dp gap appears.
            icon?.let { Box(contentAlignment = Alignment.Center, content = it) }
            Text(
                text = title,
                style = MaterialTheme.typography.bodyLarge,
            )
            // Content always receives empty PaddingValues, meaning zero padding on every side.
            content(PaddingValues())
            trailingIcon?.invoke()
        }
        // Runs in the outer Column below the row or column; the default empty lambda adds nothing.
        supportPanel()
    }
}

@Composable
fun SettingsItemDescriptionView(
    text: String,
    modifier: Modifier = Modifier.fillMaxWidth().padding(start = 32.dp, top = 0.dp),
) {
    // The default modifier fills the width and indents only the start edge, by 32dp.
    Text(
        text = text,
        modifier = modifier,
        style = MaterialTheme.typography.bodySmall,
    )
}

