/*
 * Pops the top screen off the Voyager navigator stack, revealing the one beneath.
 */
package vet.inpulse.app.registration.screens.patients

import cafe.adriel.voyager.navigator.Navigator

private fun popNavigator(navigator: Navigator) {
    navigator.pop()
}
