/*
 * Holds a private constant equal to ThirdPartyAsset's default license text, emitted under the JVM
 * class name ThirdPartyAssetsScreenKt.
 */
@file:JvmName("ThirdPartyAssetsScreenKt")

package vet.inpulse.app.registration.screens.about

private const val CC_20 = "Creative Commons License 2.0"
