/*
 * Lists the two page orientations, portrait and landscape, as enum values.
 */
package vet.inpulse.shared.models

@Suppress("unused")
enum class PageOrientation {
    PORTRAIT,
    LANDSCAPE
}
