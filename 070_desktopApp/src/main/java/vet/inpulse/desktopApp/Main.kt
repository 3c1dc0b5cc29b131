/*
 * Program entry point that hands the command-line arguments unchanged to runDesktopApp.
 */
package vet.inpulse.desktopApp

import vet.inpulse.app.runDesktopApp

fun main(args: Array<String>) {
    runDesktopApp(args)
}
