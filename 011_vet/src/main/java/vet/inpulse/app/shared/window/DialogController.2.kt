package vet.inpulse.app.shared.window

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

@Composable
fun rememberDialogController(
    closeHandler: (() -> Boolean)? = remember { { true } }
) = remember { DialogController(closeHandler) }
