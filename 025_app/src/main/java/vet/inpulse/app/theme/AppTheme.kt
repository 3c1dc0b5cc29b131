/*
 * Defines fixed light and dark Material colour schemes and matching light and dark pairs of the
 * custom palettes. AppTheme then picks one member of every pair from a single darkTheme flag. The
 * flag and the three custom palettes are provided first and MaterialTheme is nested inside them,
 * so content reads the Material scheme and the custom palettes from the same choice. Colours
 * declared here as plain top-level values are never switched by the flag and stay the same in both
 * themes.
 */
package vet.inpulse.app.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The app's Material 3 theme with its own palettes: acquisition signal colors, ECG-analysis
 * colors and warning colors, each provided through a composition local that follows the dark
 * flag, which itself is readable through [LocalIsDarkTheme].
 */

val primaryLight = Color(0xFF00677F)
private val onPrimaryLight = Color(0xFFFFFFFF)
private val primaryContainerLight = Color(0xFFB7EAFF)
private val onPrimaryContainerLight = Color(0xFF001F28)
private val secondaryLight = Color(0xFF4C626A)
private val secondaryContainerLight = Color(0xFFCFE6F1)
private val tertiaryLight = Color(0xFF5A5B7E)
private val errorLight = Color(0xFFBA1A1A)
private val backgroundLight = Color(0xFFF5FAFD)
private val surfaceLight = Color(0xFFF5FAFD)
private val onSurfaceLight = Color(0xFF171C1F)

/**
 * The dark scheme sets the same roles as the light one, so switching themes changes exactly the
 * same set of Material roles.
 */
private val primaryDark = Color(0xFF5DD5FC)
private val onPrimaryDark = Color(0xFF003543)
private val primaryContainerDark = Color(0xFF004E60)
private val onPrimaryContainerDark = Color(0xFFB7EAFF)
private val secondaryDark = Color(0xFFB3CAD4)
private val secondaryContainerDark = Color(0xFF354A52)
private val tertiaryDark = Color(0xFFC3C3EB)
private val errorDark = Color(0xFFFFB4AB)
private val backgroundDark = Color(0xFF0F1417)
private val surfaceDark = Color(0xFF0F1417)
private val onSurfaceDark = Color(0xFFDEE3E6)

/**
 * Roles not passed here, such as tertiaryContainer and inverseOnSurface, keep the library defaults
 * for that scheme. The urgent banner and the acquisition top bar read those default roles.
 */
private val lightScheme = lightColorScheme(
    primary = primaryLight,
    onPrimary = onPrimaryLight,
    primaryContainer = primaryContainerLight,
    onPrimaryContainer = onPrimaryContainerLight,
    secondary = secondaryLight,
    secondaryContainer = secondaryContainerLight,
    tertiary = tertiaryLight,
    error = errorLight,
    background = backgroundLight,
    surface = surfaceLight,
    onSurface = onSurfaceLight,
)

private val darkScheme = darkColorScheme(
    primary = primaryDark,
    onPrimary = onPrimaryDark,
    primaryContainer = primaryContainerDark,
    onPrimaryContainer = onPrimaryContainerDark,
    secondary = secondaryDark,
    secondaryContainer = secondaryContainerDark,
    tertiary = tertiaryDark,
    error = errorDark,
    background = backgroundDark,
    surface = surfaceDark,
    onSurface = onSurfaceDark,
)

/** Signal color of ECG traces drawn outside composition (markers, previews). */
val ecgSignalColor = Color(0xFF2E7D32)

/**
 * Reading one of these palettes directly bypasses the dark flag. acquisitionColorsStyle gives the
 * one that AppTheme chose.
 */
val acquisitionColorsLight = AcquisitionColors(
    ecg = Color(0xFF2E7D32),
    ppg = Color(0xFFD81B60),
    hrv = Color(0xFF1E88E5),
    temperature = Color(0xFFF57C00),
    nibp = Color(0xFF6A1B9A),
    nibpEnvelope = Color(0xFF8E24AA),
    nibpOsc = Color(0xFF00897B),
    capnoMin = Color(0xFF546E7A),
    capnoMax = Color(0xFFFBC02D),
    grid = Color(0xFFE0E0E0),
    gridDiv = Color(0xFFBDBDBD),
    onEcg = Color.White,
    onPpg = Color.White,
    onHrv = Color.White,
    onTemperature = Color.White,
    onNibp = Color.White,
    onCapno = Color.Black,
)

val acquisitionColorsDark = AcquisitionColors(
    ecg = Color(0xFF66BB6A),
    ppg = Color(0xFFF06292),
    hrv = Color(0xFF64B5F6),
    temperature = Color(0xFFFFB74D),
    nibp = Color(0xFFBA68C8),
    nibpEnvelope = Color(0xFFCE93D8),
    nibpOsc = Color(0xFF4DB6AC),
    capnoMin = Color(0xFF90A4AE),
    capnoMax = Color(0xFFFFF176),
    grid = Color(0xFF37474F),
    gridDiv = Color(0xFF546E7A),
    onEcg = Color.Black,
    onPpg = Color.Black,
    onHrv = Color.Black,
    onTemperature = Color.Black,
    onNibp = Color.Black,
    onCapno = Color.Black,
)

/**
 * The acquisition top bar takes ecgSignal for its heart-rate readout from whichever of these two
 * palettes is provided. Its colour therefore changes with the theme, unlike the fixed top-level
 * ecgSignalColor.
 */
val ecgAnalysisColorsLight = EcgAnalysisColors(
    majorGrid = Color(0xFFF4A6A6),
    minorGrid = Color(0xFFFAD9D9),
    ecgSignal = Color(0xFF000000),
    waveformSeparator = Color(0xFF9E9E9E),
    minimumHeartRate = Color(0xFF1E88E5),
    meanHeartRate = Color(0xFF43A047),
    maximumHeartRate = Color(0xFFE53935),
    hrvLine = Color(0xFF3949AB),
    histogramBar = Color(0xFF5C6BC0),
    lorenzPoint = Color(0xFF00897B),
    sympathetic = Color(0xFFEF6C00),
    sympatheticText = Color(0xFFFFFFFF),
    parasympathetic = Color(0xFF1565C0),
    parasympatheticText = Color(0xFFFFFFFF),
)

val ecgAnalysisColorsDark = EcgAnalysisColors(
    majorGrid = Color(0xFF5D3A3A),
    minorGrid = Color(0xFF3A2A2A),
    ecgSignal = Color(0xFF66BB6A),
    waveformSeparator = Color(0xFF757575),
    minimumHeartRate = Color(0xFF64B5F6),
    meanHeartRate = Color(0xFF81C784),
    maximumHeartRate = Color(0xFFE57373),
    hrvLine = Color(0xFF9FA8DA),
    histogramBar = Color(0xFF7986CB),
    lorenzPoint = Color(0xFF4DB6AC),
    sympathetic = Color(0xFFFFB74D),
    sympatheticText = Color(0xFF000000),
    parasympathetic = Color(0xFF64B5F6),
    parasympatheticText = Color(0xFF000000),
)

/**
 * Warning colours come as a light and dark pair like the other palettes and are switched through
 * warningColorsStyle.
 */
val warningColorsLight = WarningColors(
    warning = Color(0xFFB26A00),
    warningContainer = Color(0xFFFFDDB3),
    onWarning = Color(0xFFFFFFFF),
    onWarningContainer = Color(0xFF2A1800),
)

val warningColorsDark = WarningColors(
    warning = Color(0xFFFFB951),
    warningContainer = Color(0xFF653E00),
    onWarning = Color(0xFF462A00),
    onWarningContainer = Color(0xFFFFDDB3),
)

/** Record-kind chip colors (container and content) used by the record chips and options. */
val anestheticChipBackgroundColor = Color(0xFFE8EAF6)
val anestheticChipContentColor = Color(0xFF3949AB)
val nibpChipBackgroundColor = Color(0xFFF3E5F5)
val nibpChipContentColor = Color(0xFF8E24AA)
val ecgChipBackgroundColor = Color(0xFFE8F5E9)
val ecgChipContentColor = Color(0xFF2E7D32)

/** Backgrounds of suggested and favourite parameters in the ECG report panels. */
val suggestedParameterColor = Color(0xFFFFF3E0)
val favoriteParameterColor = Color(0xFFE3F2FD)

/** Buttons drawn over acquisition charts keep one neutral grey in both themes. */
val acquisitionButtonsColor = Color(0xFF607D8B)

/**
 * Static locals suit values that change only when the theme switches, because a change recomposes
 * everything below the provider. The defaults are the light values, so a composable used outside
 * AppTheme gets light palettes and a false dark flag. The top bar preview is one such case, since
 * it wraps only MaterialTheme.
 */
val LocalIsDarkTheme = staticCompositionLocalOf { false }
val acquisitionColorsStyle = staticCompositionLocalOf { acquisitionColorsLight }
val ecgAnalysisColorsStyle = staticCompositionLocalOf { ecgAnalysisColorsLight }
val warningColorsStyle = staticCompositionLocalOf { warningColorsLight }

/**
 * darkTheme defaults to the system setting, and a caller can pass a stored user preference
 * instead.
 */
@Composable
fun AppTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    // All four values come from the one darkTheme flag, so LocalIsDarkTheme always agrees with the
    // palettes chosen here.
    CompositionLocalProvider(
        LocalIsDarkTheme provides darkTheme,
        acquisitionColorsStyle provides if (darkTheme) acquisitionColorsDark else acquisitionColorsLight,
        ecgAnalysisColorsStyle provides if (darkTheme) ecgAnalysisColorsDark else ecgAnalysisColorsLight,
        warningColorsStyle provides if (darkTheme) warningColorsDark else warningColorsLight,
    ) {
        // The Material scheme is chosen by the same flag inside the custom providers, so content
        // sees both at once.
        MaterialTheme(
            colorScheme = if (darkTheme) darkScheme else lightScheme,
            content = content,
        )
    }
}
