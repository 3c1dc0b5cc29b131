/*
 * Empty marker interface that declares no members for implementers to provide.
 */
package vet.inpulse.krafiks

interface Component
