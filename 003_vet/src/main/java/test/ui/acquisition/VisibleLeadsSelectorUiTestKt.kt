/*
 * Launches the visible leads selector preview inside the test theme.
 */
package test.ui.acquisition

import test.ui.utils.testThemeApplication

public fun main() {
  testThemeApplication(
    content = VisibleLeadsSelectorUiTestContents.visibleLeadsSelectorPreview
  )
}
