/*
 * Graphics backends stored by name; renaming an entry resets saved choices to AUTO.
 */
package vet.inpulse.app.shared.preferences.subTypes

/**
 * Graphics backend preference.
 */
enum class GraphicsApi {
    AUTO,
    VULKAN,
    OPENGL_ES,
    DIRECT_X_12
}
