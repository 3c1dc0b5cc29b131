/*
 * Models the running platform as a closed hierarchy. Other keeps the reported OS name, which may
 * be null.
 */
package vet.inpulse.shared.models

sealed interface KotlinPlatform {
    sealed interface Desktop : KotlinPlatform {
        data object Win : Desktop
        data object Mac : Desktop
        data object Linux : Desktop
        data class Other(val osName: String?) : Desktop
    }

    data object Android: KotlinPlatform
    data object Ios: KotlinPlatform
}
