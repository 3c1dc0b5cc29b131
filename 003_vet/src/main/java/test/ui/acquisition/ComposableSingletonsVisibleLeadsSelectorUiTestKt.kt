package test.ui.acquisition

import androidx.compose.runtime.Composable
import org.koin.core.Koin
import vet.inpulse.app.shared.views.VisibleLeadsSelectorViewPreview

// Holds the composable content shown by the visible leads selector UI test.
public object VisibleLeadsSelectorUiTestContents {

  /**
   * Typed with a Koin receiver so the preview can resolve dependencies when the theme test
   * application runs it.
   */
  internal val visibleLeadsSelectorPreview: @Composable Koin.() -> Unit = { VisibleLeadsSelectorViewPreview() }
}
