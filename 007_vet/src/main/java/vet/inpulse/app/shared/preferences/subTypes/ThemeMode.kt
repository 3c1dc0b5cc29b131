/*
 * Lists the theme choices: light, dark, or following the system.
 */
package vet.inpulse.app.shared.preferences.subTypes

enum class ThemeMode {
    LIGHT,
    DARK,
    SYSTEM;
}
