/*
 * Enumerates five states: Idle, Running, Waiting, Success and Error.
 */
package vet.inpulse.app.registration.views.records.ecg

enum class CircleState { Idle, Running, Waiting, Success, Error }
