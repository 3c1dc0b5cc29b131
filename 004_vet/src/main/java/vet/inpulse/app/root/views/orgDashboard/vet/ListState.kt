/*
 * Enumerates three states for a list: loading, empty, and showing data.
 */
package vet.inpulse.app.root.views.orgDashboard.vet

enum class ListState {
    LOADING,
    EMPTY,
    DATA
}
