/*
 * Supplies the localized post_tab_text label as a composable that returns a String, so it can only
 * be invoked during composition.
 */
package vet.inpulse.app.registration.views.records.anesthetic

import androidx.compose.runtime.Composable
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.post_tab_text
import org.jetbrains.compose.resources.stringResource

internal object AnestheticRecordTabsPostTitle : @Composable () -> String {
  @Composable
  override fun invoke(): String =
    stringResource(Res.string.post_tab_text)
}
