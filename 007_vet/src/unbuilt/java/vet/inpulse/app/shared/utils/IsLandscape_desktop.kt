/*
 * Reports whether the maximum width exceeds the maximum height, as measured by a full-size
 * BoxWithConstraints that writes into remembered state; the value starts as false until the box's
 * content has run and the state change recomposes.
 */
package vet.inpulse.app.shared.utils

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier

@Composable
actual fun isLandscape(): Boolean {
    // landscape when the available width exceeds the available height
    var isLandscape by remember { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        isLandscape = maxWidth > maxHeight
    }
    return isLandscape
}
