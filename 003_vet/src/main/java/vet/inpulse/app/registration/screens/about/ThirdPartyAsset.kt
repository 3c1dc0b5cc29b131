/*
 * Credit entry for an external asset; omitted licenses default to a fixed text.
 */
package vet.inpulse.app.registration.screens.about

data class ThirdPartyAsset(
    val name: String,
    val author: String,
    val link: String,
    val license: String = "Creative Commons License 2.0",
)
