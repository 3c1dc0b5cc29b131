/*
 * Shows a full-size in-app web view whose back button steps through the page history and whose
 * close button hides the view by writing false to a shared MutableState.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier

import com.multiplatform.webview.web.WebViewNavigator
import com.multiplatform.webview.web.WebViewState

class EcgRecordProfileWebViewContent(
    private val state: WebViewState,
    private val navigatorWebView: WebViewNavigator,
    private val chatTitle: String,
    private val openWebView: MutableState<Boolean>,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        InpWebView(
            modifier = Modifier.fillMaxSize(),
            state = state,
            navigator = navigatorWebView,
            title = chatTitle,
            onBackClick = remember(navigatorWebView) {
                {
                    // Guarding on canGoBack makes a back click on the first page of history do
                    // nothing.
                    if (navigatorWebView.canGoBack) {
                        navigatorWebView.navigateBack()
                    }
                }
            },
            onCloseClick = remember {
                {
                    // The web view does not hide itself; whatever composes it must read this flag
                    // to remove it.
                    openWebView.value = false
                }
            },
        )
    }
}
