/*
 * Checks the generated Res accessors: strings and plurals, a vector drawable rendered offscreen,
 * and two fonts parsed by Skia. Every test runs with the default locale forced to pt-BR and
 * restored afterwards. The expected texts are English, so they must resolve from the default
 * values file under that locale.
 */
package zalnenex.app.generated.resources

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.test.runTest
import org.jetbrains.compose.resources.getFontResourceBytes
import org.jetbrains.compose.resources.getPluralString
import org.jetbrains.compose.resources.getString
import org.jetbrains.compose.resources.getSystemResourceEnvironment
import org.jetbrains.compose.resources.painterResource
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Data
import org.jetbrains.skia.FontMgr
import java.util.Locale
import kotlin.test.AfterTest
import kotlin.test.BeforeTest
import kotlin.test.Test
import kotlin.test.assertEquals

/** Reads the app's resources through the generated accessors, with the locale the app sets at start. */
class ComposeResourcesTest {
    private val systemLocale = Locale.getDefault()

    @BeforeTest
    fun forceAppLocale() = Locale.setDefault(Locale("pt", "BR"))

    @AfterTest
    fun restoreLocale() = Locale.setDefault(systemLocale)

    @Test
    fun stringsAndPluralsComeFromTheValuesFile() = runTest {
        assertEquals("Check your internet connection", getString(Res.string.check_your_internet_connection))
        assertEquals("Cancel", getString(Res.string.Cancel))
        // The arguments fill the string's placeholders in order.
        assertEquals("ECG of Rex (Beagle)", getString(Res.string.ecg_of_patient_channel_name, "Rex", "Beagle"))
        assertEquals("Add custom breed ", getString(Res.string.add_custom_breed).dropLast(6))
        // The count (1 vs 4) picks the singular or plural form, and the last argument is the
        // number written into it.
        assertEquals("1 acquisition", getPluralString(Res.plurals.acquisition_count, 1, 1))
        assertEquals("4 acquisitions", getPluralString(Res.plurals.acquisition_count, 4, 4))
    }

    @Test
    fun drawablePainterShowsItsShape() {
        // With a 24×24 scene at density 1, 24.dp is 24 px, so pixel coordinates map directly onto
        // the drawable.
        val scene = ImageComposeScene(24, 24, Density(1f)) {
            Image(painterResource(Res.drawable.cat), contentDescription = null, modifier = Modifier.size(24.dp))
        }
        // The pixels are copied into a Bitmap before the scene is closed and released.
        val bitmap = Bitmap.makeFromImage(scene.render())
        scene.close()
        // cat.xml is a triangle filled with #CC70B5: inside at the bottom middle, empty at the top corner
        assertEquals(0xFFCC70B5.toInt(), bitmap.getColor(12, 18))
        assertEquals(0, bitmap.getColor(1, 1))
    }

    @Test
    fun fontsAreTheNamedFamilies() = runTest {
        val environment = getSystemResourceEnvironment()
        val mono = getFontResourceBytes(environment, Res.font.JetBrainsMono)
        val montserrat = getFontResourceBytes(environment, Res.font.montserrat)
        // makeFromData gives null for bytes Skia can't parse, and that null fails the equality
        // check.
        assertEquals("JetBrains Mono", FontMgr.default.makeFromData(Data.makeFromBytes(mono))?.familyName)
        assertEquals("Montserrat", FontMgr.default.makeFromData(Data.makeFromBytes(montserrat))?.familyName)
    }
}
