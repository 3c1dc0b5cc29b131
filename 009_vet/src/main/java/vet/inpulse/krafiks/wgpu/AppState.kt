package vet.inpulse.krafiks.wgpu

/**
 * Describes the state of the application instance
 */
enum class AppState {
    /**
     * No-op state where no changes have been made to the Application
     */
    NONE,

    /**
     * Application has been created but nothing has been done yet
     */
    CREATED,

    /**
     * Application is running
     */
    RUNNING,
}
