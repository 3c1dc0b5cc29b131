/*
 * Names an idle state and two distinct click outcomes, primary and secondary.
 */
package vet.inpulse.app.shared.utils

enum class ClickState { Idle, PrimaryClicked, SecondaryClicked }
