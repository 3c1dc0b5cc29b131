/*
 * Three display states for a list: loading, empty, or showing data.
 */
package vet.inpulse.app.shared.views

enum class ListState {
    LOADING, EMPTY, DATA
}
