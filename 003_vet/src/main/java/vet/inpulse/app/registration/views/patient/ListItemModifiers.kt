package vet.inpulse.app.registration.views.patient

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip

/**
 * Makes a list row clickable, clipped to the medium shape so the ripple follows the row's corners.
 */
@Composable
fun Modifier.clickableItem(onClick: () -> Unit): Modifier =
    clip(MaterialTheme.shapes.medium).clickable(onClick = onClick)

/**
 * Fills the row with the selection colour in the medium shape while it is selected; an unselected
 * row is left as it is.
 */
@Composable
fun Modifier.selectedBackground(isSelected: Boolean): Modifier =
    if (isSelected) {
        // The shape clips only the fill; the row's own bounds and clicks are left unchanged.
        background(MaterialTheme.colorScheme.secondaryContainer, MaterialTheme.shapes.medium)
    } else {
        // An unselected row returns the receiver, so the rest of the chain stays the same.
        this
    }
