package vet.inpulse.app.root.views

import androidx.compose.runtime.compositionLocalOf

/**
 * What a home screen needs to offer "change access": whether the signed-in user has more than one
 * access to switch to, and how to open the change-access dialog of the root screen.
 */
data class ChangeAccessControl(
    val canChangeAccess: Boolean,
    val openChangeAccess: () -> Unit,
)

/**
 * Provided by the root screen around the selected access's home screen; `null` elsewhere.
 */
val LocalChangeAccessControl = compositionLocalOf<ChangeAccessControl?> { null }
