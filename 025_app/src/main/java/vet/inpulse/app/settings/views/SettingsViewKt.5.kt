package vet.inpulse.app.settings.views

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.requiredHeightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import vet.inpulse.app.IOSAppSettingsUri
import vet.inpulse.app.shared.data.LanguageOptions
import vet.inpulse.app.shared.views.RowOrColumn
import vet.inpulse.app.shared.views.RowOrColumnScope
import vet.inpulse.app.shared.views.SettingsSingleChoiceSegmentedButtonsView
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform

@Composable
public fun SettingsSectionItemView(
    modifier: Modifier = Modifier,
    title: AnnotatedString,
    useColumn: Boolean = false,
    onClick: (() -> Unit)? = null,
    icon: (@Composable (AnimatedVisibilityScope.() -> Unit))? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    supportPanel: (@Composable (ColumnScope.() -> Unit))? = null,
    content: @Composable (RowOrColumnScope.(PaddingValues) -> Unit),
) {
    // Only a non-null onClick makes the whole item, support panel included, clickable; without it
    // no click handling or ripple is added.
    Column(
        modifier = if (onClick != null) modifier.clickable(onClick = onClick) else modifier,
    ) {
        RowOrColumn(useColumn) {
            // In a column the title row spans the full width; in a row it takes the remaining
            // space left beside the content, which keeps its own width.
            val rowSemanticModifier = if (useColumn) {
                Modifier
                    .fillMaxWidth()
            } else {
                Modifier
                    .weight(1f)
            }
            // The minimum height of 48dp keeps the title row a comfortable touch target even when
            // it holds only short text.
            Row(
                modifier = rowSemanticModifier
                    .then(
                        Modifier
                            .requiredHeightIn(
                                min = 48.dp,
                            ),
                    ),
                horizontalArrangement = Arrangement.spacedBy(
                    8.dp,
                ),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // The icon slot fades in and out when an icon is added or removed rather than
                // jumping the title sideways.
                AnimatedVisibility(icon != null) {
                    icon?.invoke(this)
                }

                Text(
                    modifier = Modifier.weight(1f),
                    text = title,
                    style = MaterialTheme.typography.bodyMedium,
                )

                // The trailing icon is held at the end of the row after the weighted title, so it
                // stays right-aligned.
                if (trailingIcon != null) {
                    Box(
                        contentAlignment = Alignment.CenterEnd,
                    ) {
                        trailingIcon()
                    }
                }
            }

            // Content is indented under the title when stacked in a column
            content(
                PaddingValues(
                    start = if (useColumn) 32.dp else 0.dp,
                    top = 0.dp,
                    end = 0.dp,
                    bottom = 0.dp,
                ),
            )
        }
        // The support panel sits below both the title and the content, outside the row or column
        // switch, so it always stacks underneath.
        supportPanel?.invoke(this)
    }
}

@Composable
public fun LanguageSettingsView(
    modifier: Modifier,
    selectedLanguage: LanguageOptions,
    onLanguageChanged: (LanguageOptions) -> Unit,
) {
    SettingsSectionItemView(
        modifier = modifier,
        title = AnnotatedString("Language"),
        content = { paddingValues ->
            when (NativePlatform.current) {
                is KotlinPlatform.Desktop, KotlinPlatform.Android -> {
                    // The segmented buttons list every language option in declaration order; the
                    // padding passed in is not applied, so in column layout these buttons are not
                    // indented.
                    SettingsSingleChoiceSegmentedButtonsView(
                        options = LanguageOptions.entries,
                        selectedValue = selectedLanguage,
                        getDisplayText = { it.displayText },
                        onChange = onLanguageChanged,
                    )
                }

                // On iOS the language is not picked in the app; the button opens the app's system
                // settings page through the platform URI handler, and the section padding is
                // applied here because the button ignores it otherwise.
                KotlinPlatform.Ios -> {
                    // The app language is changed in the iOS system settings
                    val localUriHandler = LocalUriHandler.current
                    TextButton(
                        modifier = Modifier
                            .padding(paddingValues),
                        onClick = {
                            localUriHandler.openUri(
                                IOSAppSettingsUri,
                            )
                        },
                    ) { Text(text = "iOS App Settings") }
                }
            }
        },
    )
}
