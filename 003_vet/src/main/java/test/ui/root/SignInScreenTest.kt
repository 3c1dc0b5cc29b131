/*
 * Opens a test window showing the sign-in screen in its Authenticate state.
 */
package test.ui.root

import test.ui.utils.testApplication
import vet.inpulse.app.shared.auth.SignInScreen
import vet.inpulse.app.shared.auth.SignInState

fun main() = testApplication {
    SignInScreen(SignInState.Authenticate).Content()
}
