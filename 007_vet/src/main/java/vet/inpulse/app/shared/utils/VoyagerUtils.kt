/*
 * Pops the Voyager navigator, or empties its stack when popping is not allowed.
 */
package vet.inpulse.app.shared.utils

import cafe.adriel.voyager.navigator.Navigator

fun Navigator.forcePop(){
    if (canPop)
        pop()
    else
        replaceAll(listOf())
}
