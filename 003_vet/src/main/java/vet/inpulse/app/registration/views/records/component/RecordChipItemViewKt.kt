/*
 * Defines the 18 dp size shared by the record chip icons and a 0.4 alpha constant.
 */
package vet.inpulse.app.registration.views.records.component

import androidx.compose.ui.unit.dp

val iconSize = 18.dp

const val DESELECTED_COLOR_ALPHA = 0.4f
