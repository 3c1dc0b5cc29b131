/*
 * Two Compose building blocks: an elevated button that shows an optional leading icon before a
 * text label, and a card header with optional icons on either side of a title. Both place their
 * content in a Row that centres children vertically and spaces them 8 dp apart. Each passes the
 * caller's modifier straight to the outer Material 3 container.
 */
package vet.inpulse.app.shared.views

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CardColors
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedButton
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

@Composable
fun InpElevatedButton(
    modifier: Modifier = Modifier,
    label: String,
    enabled: Boolean = true,
    containerColor: Color = Color.Unspecified,
    contentColor: Color = Color.Unspecified,
    contentPadding: PaddingValues = PaddingValues(horizontal = 8.dp, vertical = 4.dp),
    leadingIcon: @Composable() (() -> Unit)? = null,
    onClick: () -> Unit
) {
    ElevatedButton(
        onClick = onClick,
        modifier = modifier,
        enabled = enabled,
        colors = ButtonDefaults.elevatedButtonColors().copy(
            containerColor = containerColor,
            contentColor = contentColor
        ),
        elevation = ButtonDefaults.elevatedButtonElevation(
            3.dp
        ),
        contentPadding = contentPadding
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // The icon is composed only when one is given, so the 8 dp gap appears only when there
            // is an icon beside the label.
            leadingIcon?.let {
                leadingIcon()
            }

            Text(
                text = label, style = MaterialTheme.typography.labelLarge
            )
        }
    }
}

/**
 * Only the top two corners are rounded (8 dp), and colors default to the theme's primary and
 * onPrimary.
 */
@Composable
fun SectionCardTitleView(
    modifier: Modifier = Modifier,
    title: String,
    fontWeight: FontWeight? = FontWeight.Bold,
    titleAlign: TextAlign = TextAlign.Center,
    trailingIcon: @Composable() (() -> Unit)? = null,
    leadingIcon: @Composable() (() -> Unit)? = null,
    shape: Shape = RoundedCornerShape(8.dp, 8.dp, 0.dp, 0.dp),
    colors: CardColors = CardDefaults.elevatedCardColors(
        containerColor = MaterialTheme.colorScheme.primary,
        contentColor = MaterialTheme.colorScheme.onPrimary
    )
) {
    ElevatedCard(
        modifier = modifier,
        shape = shape,
        colors = colors
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            leadingIcon?.let {
                leadingIcon()
            }
            Text(
                modifier = Modifier.weight(1f),
                text = title,
                color = colors.contentColor,
                fontWeight = fontWeight,
                textAlign = titleAlign,
                style = MaterialTheme.typography.bodyLarge
            )
            trailingIcon?.let { trailingIcon() }
        }
    }
}
