/*
 * Provides two reusable icon lambdas, a labelled back arrow and a file-download icon, stored once
 * in an object so callers pass the same instances each time.
 */
package vet.inpulse.app.root.screens.telemedControl

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.FileDownload
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.menu_icon_description
import org.jetbrains.compose.resources.stringResource

internal object ComposableSingletonsTelemedicineReportDetailScreen {
  val `lambda-1`: @Composable (() -> Unit) = @Composable {
    Icon(Icons.AutoMirrored.Filled.ArrowBack, stringResource(Res.string.menu_icon_description))
  }

  val `lambda-2`: @Composable (() -> Unit) = @Composable {
    // A null description marks the download icon as decorative to accessibility services.
    Icon(Icons.Default.FileDownload, null)
  }
}
