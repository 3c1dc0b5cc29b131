/*
 * Holds one menu entry: a numeric id, a display title and a composable icon.
 */
package vet.inpulse.app.shared.views

import androidx.compose.runtime.Composable

data class KrafiksContainerMenuOption(
    val id: Int,
    val title: String,
    val icon: @Composable () -> Unit
)
