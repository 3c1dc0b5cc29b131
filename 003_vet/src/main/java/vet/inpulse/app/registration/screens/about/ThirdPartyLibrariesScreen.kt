/*
 * Shows the app's list of third-party libraries and their licenses. loadLibraries reads the
 * bundled artifacts JSON for the current platform, adds libraries declared by hand for that
 * platform, removes duplicates and sorts the result. rememberLibraries runs that load on the IO
 * dispatcher inside produceState, so the screen first renders an empty list and recomposes once
 * loading finishes. Content sets the top bar title and back button, then hands the list to
 * ThirdPartyLibrariesView.
 */
package vet.inpulse.app.registration.screens.about

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Modifier

import cafe.adriel.voyager.core.screen.Screen
import cafe.adriel.voyager.navigator.LocalNavigator

import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.third_party_libraries

import io.ktor.serialization.kotlinx.json.DefaultJson

import kotlinx.coroutines.withContext

import org.jetbrains.compose.resources.stringResource

import vet.inpulse.app.AppDispatchers
import vet.inpulse.app.registration.views.about.ThirdPartyLibrariesView
import vet.inpulse.app.shared.utils.LocalTopBarState
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import vet.inpulse.shared.utils.normalize

/**
 * Suspends while reading the resource. If the JSON cannot be decoded into LibraryInfo,
 * decodeFromString throws and no list is returned.
 */
private suspend fun loadLibraries(): List<LibraryInfo> {

    val json = DefaultJson
    val libraries = mutableListOf<LibraryInfo>()

    // The compiler requires a branch for every KotlinPlatform here, so a new platform needs both a
    // path here and a case in the when below.
    val librariesFilePath = when (NativePlatform.current) {
        KotlinPlatform.Android -> "files/licensee/androidRelease/artifacts.json"
        KotlinPlatform.Ios -> "files/licensee/iosArm64/artifacts.json"
        is KotlinPlatform.Desktop -> "files/licensee/desktop/artifacts.json"
    }

    // Decoded entries go in before the hand-written ones. The later distinctBy keeps the first
    // entry for each name, so a hand-written entry whose name matches an artifact entry is
    // dropped.
    json.decodeFromString<List<LibraryInfo>>(
        Res.readBytes(librariesFilePath).decodeToString()
    ).let(libraries::addAll)

    // Platform-specific libraries that are not part of the artifacts file
    when (NativePlatform.current) {
        // Android adds nothing beyond its artifacts file.
        KotlinPlatform.Android -> Unit

        is KotlinPlatform.Desktop -> {

            libraries.add(
                LibraryInfo(
                    groupId = "org.scijava",
                    artifactId = "native-lib-loader",
                    version = "2.3.6",
                    name = "Native Library Loader",
                    unknownLicenses = listOf(
                        UnknownLicense(
                            name = "Simple BSD License",
                            url = "https://github.com/scijava/native-lib-loader/blob/master/LICENSE.txt"
                        )
                    ),
                    scm = Scm(url = "https://github.com/scijava/native-lib-loader")
                )
            )

            libraries.add(
                LibraryInfo(
                    groupId = "org.usb4java",
                    artifactId = "libusb4java",
                    version = "1.3.0",
                    name = "libusb4java",
                    spdxLicenses = listOf(
                        SpdxLicense(
                            identifier = "MIT",
                            name = "MIT License",
                            url = "https://github.com/usb4java/libusb4java/blob/master/LICENSE.md"
                        )
                    ),
                    scm = Scm(url = "https://github.com/usb4java/libusb4java")
                )
            )

            libraries.add(
                LibraryInfo(
                    groupId = "org.usb4java",
                    artifactId = "usb4java",
                    version = "1.3.0",
                    name = "usb4java",
                    spdxLicenses = listOf(
                        SpdxLicense(
                            identifier = "MIT",
                            name = "MIT License",
                            url = "https://github.com/usb4java/usb4java/blob/master/LICENSE.md"
                        )
                    ),
                    scm = Scm(url = "https://github.com/usb4java/usb4java")
                )
            )
        }

        KotlinPlatform.Ios -> {

            libraries.add(
                LibraryInfo(
                    groupId = "com.microsoft.onnxruntime",
                    artifactId = "onnxruntime-c",
                    version = "1.20.0",
                    name = "onnx-runtime",
                    spdxLicenses = listOf(
                        SpdxLicense(
                            identifier = "MIT",
                            name = "MIT License",
                            url = "https://opensource.org/license/mit/"
                        )
                    ),
                    unknownLicenses = emptyList(),
                    scm = Scm(url = "https://github.com/microsoft/onnxruntime")
                )
            )
        }
    }

    // Duplicates are matched on the raw name, but sorting uses normalize(). Two names that differ
    // only before normalization are both kept and may end up next to each other.
    return libraries.distinctBy { it.name }.sortedBy { it.name.normalize() }
}

/**
 * produceState has no keys, so the load runs once while this composable stays in composition. The
 * empty list is the value shown until loading completes.
 */
@Composable
private fun rememberLibraries(): State<List<LibraryInfo>> = produceState(listOf()) {
    value = withContext(AppDispatchers.io) { loadLibraries() }
}

class ThirdPartyLibrariesScreen : Screen {

    @Composable
    override fun Content() {

        // Reading the State through delegation makes Content recompose when the loaded list
        // replaces the empty one.
        val libraries by rememberLibraries()

        // Both locals may be null. With no navigator the back button does nothing, and with no
        // topBarState the title and icon are never set.
        val navigator = LocalNavigator.current
        val topBarState = LocalTopBarState.current

        // This runs on every recomposition, so the top bar properties are set again each time the
        // list updates.
        topBarState?.properties(
            title = stringResource(Res.string.third_party_libraries),
            navigationIcon = {
                IconButton(
                    onClick = { navigator?.pop() }
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Default.ArrowBack,
                        contentDescription = null
                    )
                }
            }
        )

        // The view receives the current snapshot of the list, which is empty until the load
        // finishes.
        ThirdPartyLibrariesView(
            modifier = Modifier.fillMaxSize(),
            libraries = libraries,
        )
    }
}
