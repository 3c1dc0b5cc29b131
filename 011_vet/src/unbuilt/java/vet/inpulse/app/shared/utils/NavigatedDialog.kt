package vet.inpulse.app.shared.utils

/**
 * Type of navigated screen
 */

const val DIALOG = "DIALOG"
