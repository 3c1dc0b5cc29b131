package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

// Back arrow icon shown in the top bar
private val backIcon: @Composable () -> Unit = {
    Icon(
        Icons.AutoMirrored.Filled.ArrowBack,
        contentDescription = stringResource(Res.string.menu_icon_description)
    )
}
