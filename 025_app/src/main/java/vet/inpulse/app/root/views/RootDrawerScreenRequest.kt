package vet.inpulse.app.root.views

/**
 * The destinations the root drawer can ask the root screen to open.
 */
enum class RootDrawerScreenRequest {
    HOME,
    CHAT,
    DEVICES,
    CREATE_ORG,
    SETTINGS,
    ABOUT,
}
