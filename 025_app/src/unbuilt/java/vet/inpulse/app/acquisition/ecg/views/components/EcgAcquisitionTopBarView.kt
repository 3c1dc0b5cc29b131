/*
 * Builds the ECG acquisition top bar out of several composables that receive plain values and
 * callbacks from one parent. EcgAcquisitionTopBarView creates the looping recording animation once
 * and hands both the composition and its progress state down, so the forward and backward record
 * icons show the same frame. isIconsVisible drives the fades of the side buttons and the exit
 * control, as well as the colour changes of the record icon and the elapsed time. Two pieces of
 * state are shared through MutableState: the more-options menu's open flag and the measured width
 * of the right-hand buttons. Colours come from theme composition locals plus
 * acquisitionButtonsColor.
 */
package vet.inpulse.app.acquisition.ecg.views.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import io.github.alexzhirkevich.compottie.animateLottieCompositionAsState
import io.github.alexzhirkevich.compottie.rememberLottieComposition
import io.github.alexzhirkevich.compottie.LottieCompositionSpec

import vet.inpulse.app.shared.data.DeviceConnectionState
import vet.inpulse.app.shared.views.lotties.RecordingLottieData
import vet.inpulse.app.theme.acquisitionButtonsColor
import vet.inpulse.core.client.acquisition.persistence.RecordingState
import vet.inpulse.core.models.model.BatteryInfoModel
import vet.inpulse.core.models.model.KnownSpecies
import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import vet.inpulse.app.theme.ecgAnalysisColorsStyle
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.automirrored.filled.ExitToApp
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.style.TextOverflow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.dark_theme
import zalnenex.app.generated.resources.light_theme
import io.github.alexzhirkevich.compottie.LottieAnimationState
import io.github.alexzhirkevich.compottie.LottieComposition
import org.jetbrains.compose.resources.stringResource
import org.jetbrains.compose.ui.tooling.preview.Preview
import vet.inpulse.app.theme.LocalIsDarkTheme
import androidx.compose.material.icons.automirrored.filled.VolumeOff
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.BrightnessMedium
import androidx.compose.material.icons.filled.MoreHoriz
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PictureInPicture
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.remember
import zalnenex.app.generated.resources.sound_off
import zalnenex.app.generated.resources.sound_on
import vet.inpulse.shared.models.KotlinPlatform
import vet.inpulse.shared.models.NativePlatform
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.material.icons.filled.Replay10
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.vector.ImageVector
import zalnenex.app.generated.resources.record
import io.github.alexzhirkevich.compottie.rememberLottiePainter
import org.jetbrains.compose.resources.painterResource
import androidx.compose.material.icons.filled.Timer

/*
 * Top bar of the ECG acquisition screen: lays out the left buttons, the heart
 * rate readout and the right buttons in a row, and shows the recording animation.
 */

@Suppress("LocalVariableName")
@Composable
fun EcgAcquisitionTopBarView(
    modifier: Modifier = Modifier,
    isIconsVisible: Boolean,
    recordingState: RecordingState,
    acquisitionTotalTime: String,
    heartRate: String,
    isPlaying: Boolean,
    isSoundOn: Boolean,
    isDarkMode: Boolean,
    connectionState: DeviceConnectionState,
    batteryInfo: BatteryInfoModel?,
    canRecord: Boolean,
    isBeeping: Boolean,
    species: KnownSpecies,
    customSpeciesName: String?,
    patientName: String,
    breed: String?,
    onOpenPatientInfoRequest: () -> Unit,
    onPlayPauseRequest: () -> Unit,
    onSaveBackRequest: () -> Unit,
    onRecordRequest: () -> Unit,
    onFinishRequest: () -> Unit,
    onToggleSound: () -> Unit,
    onToggleDarkMode: () -> Unit,
    onShowDebugValuesLongClick: () -> Unit,
    onChangeFilter: () -> Unit,
    enterPipModeRequest: () -> Unit,
) {

    // This single 32 dp size is shared by the left, centre and right groups and the exit control,
    // so their icons line up.
    val iconSize = 32.dp
    val buttonsColor = acquisitionButtonsColor
    // The recording animation is parsed from an embedded JSON string. The delegated value is null
    // until the composition has loaded, which is why the left buttons accept a nullable
    // composition.
    val recordingLottieData by rememberLottieComposition { LottieCompositionSpec.JsonString(RecordingLottieData.json) }
    // Loops the recording animation indefinitely
    val recordingLottieProgress = animateLottieCompositionAsState(recordingLottieData, iterations = Int.MAX_VALUE)

    // Children are placed in order: the left buttons, the heart rate, the right buttons, then the
    // exit control at the far end.
    Row(
        modifier = modifier,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {

        EcgTopLeftButtons(
            isIconsVisible = isIconsVisible,
            acquisitionTotalTime = acquisitionTotalTime,
            onRecordRequest = onRecordRequest,
            recordingState = recordingState,
            iconSize = iconSize,
            recordingLottieData = recordingLottieData,
            recordingLottieProgress = recordingLottieProgress,
            buttonsColor = buttonsColor,
            onSaveBackRequest = onSaveBackRequest,
            canRecord = canRecord,
        )

        EcgTopCenterHeartRate(
            iconSize = iconSize,
            heartRate = heartRate,
            isBeeping = isBeeping,
        )

        // This is the width below which the right-hand buttons count as compact. isCompactLayout
        // compares the measured width of that area against it.
        val compactIconLayoutWidth = 450.dp

        EcgTopRightButtons(
            isIconsVisible = isIconsVisible,
            connectionStateIcon = connectionState.icon,
            iconSize = iconSize,
            buttonsColor = buttonsColor,
            compactIconLayoutWidth = compactIconLayoutWidth,
            connectionStateTitle = connectionState.title,
            batteryInfo = batteryInfo,
            isSoundOn = isSoundOn,
            isDarkMode = isDarkMode,
            isPlaying = isPlaying,
            species = species,
            customSpeciesName = customSpeciesName,
            patientName = patientName,
            breed = breed,
            onOpenPatientInfoRequest = onOpenPatientInfoRequest,
            onPlayPauseRequest = onPlayPauseRequest,
            onToggleDarkMode = onToggleDarkMode,
            onToggleSound = onToggleSound,
            onShowDebugValuesLongClick = onShowDebugValuesLongClick,
            onChangeFilter = onChangeFilter,
            enterPipModeRequest = enterPipModeRequest,
        )

        // The exit control exists only while icons are visible. It uses the row variant's default
        // enter and exit animations, whereas the side buttons use explicit fades.
        AnimatedVisibility(isIconsVisible) {

            Column(
                modifier = Modifier.fillMaxHeight().padding(end = 2.dp),
                verticalArrangement = Arrangement.Center,
            ) {
                DropdownIconButton(
                    iconPainter = Res.assets.arrow_back.asPainterResource(),
                    tooltip = "Exit",
                    color = buttonsColor,
                    lambdas = listOf(onFinishRequest),
                    iconSize = iconSize,
                )
            }
        }
    }
}

// Heart-rate composable: a pulsing heart icon beside the rate text,
// coloured by the beeping state.

@Composable
fun EcgTopCenterHeartRate(
    iconSize: Dp,
    heartRate: String,
    isBeeping: Boolean,
) {

    // The heart grows to 1.5 times its size while isBeeping is true and animates back to 1 when
    // the flag turns false, so each true-then-false change shows as one pulse.
    val heartRateIconScaleAnimation by animateFloatAsState(
        targetValue = if (isBeeping) 1.5f else 1f,
    )

    // This colour is read from the provided ECG analysis palette, so it follows the theme. It is
    // used both for the rate text and for the beeping heart.
    val ecgSignalColor = ecgAnalysisColorsStyle.current.ecgSignal

    // The heart is grey while idle and animates to the signal colour during a beep; both
    // animations use the default animation specs.
    val heartRateIconColorAnimation by animateColorAsState(
        targetValue = if (isBeeping) ecgSignalColor else Color.Gray,
    )

    Box(
        modifier = Modifier.wrapContentSize(),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Row(
                horizontalArrangement = Arrangement.Center,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    imageVector = Icons.Default.Favorite,
                    contentDescription = null,
                    modifier = Modifier
                        .size(iconSize)
                        .scale(heartRateIconScaleAnimation),
                    tint = heartRateIconColorAnimation,
                )
                // Both texts are stacked in a TopStart box and share width, alignment and style,
                // so the second one is drawn exactly over the first.
                Box(
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        text = heartRate,
                        modifier = Modifier.widthIn(min = 48.dp),
                        color = ecgSignalColor,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium,
                    )
                    // White outline drawn over the filled text
                    Text(
                        text = heartRate,
                        modifier = Modifier.widthIn(min = 48.dp),
                        color = Color.White,
                        textAlign = TextAlign.Center,
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium.copy(
                            drawStyle = Stroke(
                                width = 1f,
                                miter = 2f,
                                join = StrokeJoin.Round,
                            )
                        ),
                    )
                }
            }
        }
    }
}

/**
 * Computes the animated colours for the left group and places it in the parent row with weight 1.
 * It therefore takes the row's leftover width, shared with any other weighted children.
 */
@Composable
fun RowScope.EcgTopLeftButtons(
    isIconsVisible: Boolean,
    acquisitionTotalTime: String,
    onRecordRequest: () -> Unit,
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition?,
    recordingLottieProgress: LottieAnimationState,
    buttonsColor: Color,
    onSaveBackRequest: () -> Unit,
    canRecord: Boolean,
) {
    // The theme flag comes from the composition local, not from the isDarkMode parameter that the
    // top bar receives.
    val isDarkTheme = LocalIsDarkTheme.current

    // There are three cases. With icons hidden the time uses onSurface. With icons shown it uses
    // inverseOnSurface in the light theme and the inherited content colour in the dark theme.
    // Every switch between these colours animates.
    val timeColor = animateColorAsState(
        if (!isIconsVisible) {
            MaterialTheme.colorScheme.onSurface
        } else if (!isDarkTheme) {
            MaterialTheme.colorScheme.inverseOnSurface
        } else {
            LocalContentColor.current
        }
    )
    // The record icon takes buttonsColor while icons are visible and onSurface while they are
    // hidden, and it animates between the two.
    val recordIconColor = animateColorAsState(
        if (isIconsVisible) buttonsColor else MaterialTheme.colorScheme.onSurface
    )

    // The content is an extension on BoxWithConstraintsScope, so it can read this box's
    // constraints. contentAlignment keeps it vertically centred at the start.
    BoxWithConstraints(
        modifier = Modifier
            .fillMaxSize()
            .weight(1f),
        contentAlignment = Alignment.CenterStart
    ) {
        // The colours are passed as State objects rather than values, so they are read further
        // down where they are used. iconSize is handed over as its raw dp number (a Float) rather
        // than as Dp.
        EcgTopLeftButtonsContent(
            onRecordRequest = onRecordRequest,
            recordingState = recordingState,
            canRecord = canRecord,
            isIconsVisible = isIconsVisible,
            iconSize = iconSize.value,
            recordingLottieData = recordingLottieData,
            recordingLottieProgress = recordingLottieProgress,
            recordIconColor = recordIconColor,
            onSaveBackRequest = onSaveBackRequest,
            buttonsColor = buttonsColor,
            acquisitionTotalTime = acquisitionTotalTime,
            timeColor = timeColor,
        )
    }
}

/**
 * The preview wraps the content only in MaterialTheme, so the theme locals here fall back to their
 * light defaults.
 */
@Preview
@Composable
fun EcgAcquisitionTopBarViewPreview() {
    MaterialTheme {
        ecgAcquisitionTopBarViewPreviewContent()
    }
}

@Composable
private fun AnimatedVisibilityScope.acquisitionTopBarFinishButton(
    onFinishRequest: () -> Unit,
    iconSize: Dp,
    buttonsColor: Color,
) {
    IconButton(onClick = onFinishRequest) {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ExitToApp,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = buttonsColor
        )
    }
}

// True when the right-side component is narrower than the compact icon layout width.
private fun isCompactLayout(
    compactIconLayoutWidth: Dp,
    rightSideTopBarComponentWidth: MutableState<Dp>,
): Boolean {
    return rightSideTopBarWidth(rightSideTopBarComponentWidth = rightSideTopBarComponentWidth) <
        compactIconLayoutWidth
}

// Label of the theme toggle: offers the theme opposite to the current one.
@Composable
private fun themeModeLabel(isDarkMode: Boolean) {
    Text(
        text = if (isDarkMode) {
            stringResource(Res.string.light_theme)
        } else {
            stringResource(Res.string.dark_theme)
        },
        overflow = TextOverflow.Ellipsis,
        style = MaterialTheme.typography.bodyLarge
    )
}

// Icons and the more-options dropdown menu of the right-hand buttons of the ECG acquisition top bar.

@Composable
private fun PlayPauseIcon(
  iconSize: Dp,
  isPlaying: Boolean,
  buttonsColor: Color,
) {
  Icon(
    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

/**
 * Draws the overflow icon together with a DropdownMenu whose open flag lives in the caller's
 * MutableState. The caller opens the menu by setting the flag to true, and every path in the menu
 * clears it.
 */
@Composable
private fun MoreOptionsButton(
  iconSize: Dp,
  buttonsColor: Color,
  isMoreOptionsVisible: MutableState<Boolean>,
  onToggleDarkMode: () -> Unit,
  onToggleSound: () -> Unit,
  enterPipModeRequest: () -> Unit,
  isDarkMode: Boolean,
  isSoundOn: Boolean,
) {
  Icon(
    Icons.Default.MoreHoriz,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )

  // Every menu item closes the menu after running its action.
  DropdownMenu(
    isMoreOptionsVisible.value,
    remember(isMoreOptionsVisible) {
      {
        // Dismissing the menu by tapping outside it or pressing back also resets the shared flag;
        // otherwise the menu would stay expanded.
        isMoreOptionsVisible.value = false
      }
    },
  ) {
    // Each item's lambda is remembered with its callback and the state object as keys, so the same
    // instance is reused across recompositions until one of them changes.
    DropdownMenuItem(
      {
        DarkModeMenuItemText(isDarkMode)
      },
      remember(onToggleDarkMode, isMoreOptionsVisible) {
        {
          // The action runs before the menu closes, so if the action throws, the flag is never
          // cleared and the menu stays open.
          onToggleDarkMode.invoke()
          isMoreOptionsVisible.value = false
        }
      },
    )

    DropdownMenuItem(
      {
        // The label is chosen by isSoundOn alone and is recomputed on every recomposition while
        // the menu is shown.
        Text(
          if (isSoundOn) {
            stringResource(Res.string.sound_on)
          } else {
            stringResource(Res.string.sound_off)
          },
          style = MaterialTheme.typography.bodyLarge,
          overflow = TextOverflow.Ellipsis,
        )
      },
      remember(onToggleSound, isMoreOptionsVisible) {
        {
          onToggleSound.invoke()
          isMoreOptionsVisible.value = false
        }
      },
    )

    // The picture-in-picture item is added only on Android; other platforms get just the theme and
    // sound items.
    if (NativePlatform.current == KotlinPlatform.Android) {
      DropdownMenuItem(
        {
          Text(
            "Odtwórz w oknie",
            style = MaterialTheme.typography.bodyLarge,
            overflow = TextOverflow.Ellipsis,
          )
        },
        remember(enterPipModeRequest, isMoreOptionsVisible) {
          {
            enterPipModeRequest.invoke()
            isMoreOptionsVisible.value = false
          }
        },
      )
    }
  }
}

@Composable
private fun BrightnessIcon(
  iconSize: Dp,
  buttonsColor: Color,
) {
  Icon(
    Icons.Default.BrightnessMedium,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

@Composable
private fun PipIcon(
  iconSize: Dp,
  buttonsColor: Color,
) {
  Icon(
    Icons.Default.PictureInPicture,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

@Composable
private fun SoundIcon(
  iconSize: Dp,
  isSoundOn: Boolean,
  buttonsColor: Color,
) {
  Icon(
    if (isSoundOn) {
      Icons.AutoMirrored.Filled.VolumeUp
    } else {
      Icons.AutoMirrored.Filled.VolumeOff
    },
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

@Composable
private fun PlayPauseButtonIcon(
  iconSize: Dp,
  isPlaying: Boolean,
  buttonsColor: Color,
) {
  Icon(
    if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
    null,
    modifier = Modifier.size(iconSize),
    tint = buttonsColor,
  )
}

/**
 * Stores the box's maximum width in the caller's state on every composition, then fades the
 * right-hand buttons in and out with isIconsVisible. Anything that reads that width state
 * recomposes when the available width changes.
 */
@Composable
private fun EcgTopRightButtonsBoxContent(
    rowScope: RowScope,
    isIconsVisible: Boolean,
    rightSideTopBarComponentWidth: MutableState<Dp>,
    onChangeFilter: () -> Unit,
    patientName: String,
    onOpenPatientInfoRequest: () -> Unit,
    breed: String,
    customSpeciesName: String,
    species: KnownSpecies,
    buttonsColor: Color,
    connectionStateIcon: ImageVector,
    onShowDebugValuesLongClick: () -> Unit,
    iconSize: Dp,
    batteryInfo: BatteryInfoModel,
    isCompactLayout: State<Boolean>,
    connectionStateMessage: String,
    onPlayPauseRequest: () -> Unit,
    isMoreOptionsVisible: MutableState<Boolean>,
    isPlaying: Boolean,
    onToggleDarkMode: () -> Unit,
    onToggleSound: () -> Unit,
    enterPipModeRequest: () -> Unit,
    isDarkMode: Boolean,
    isSoundOn: Boolean,
    boxWithConstraintsScope: BoxWithConstraintsScope
) {
    // Remember the width available to the right-side buttons
    rightSideTopBarComponentWidth.value = boxWithConstraintsScope.maxWidth
    // rowScope is passed in explicitly because this function is not an extension on RowScope, and
    // the row variant of AnimatedVisibility needs that receiver.
    rowScope.AnimatedVisibility(
        visible = isIconsVisible,
        enter = fadeIn(),
        exit = fadeOut()
    ) {
        // The trailing this hands the AnimatedVisibilityScope to the content, after the other
        // values in positional order. Reordering either parameter list would silently swap
        // arguments of the same type, such as the callbacks.
        EcgTopRightButtonsAnimatedContent(
            onChangeFilter,
            patientName,
            onOpenPatientInfoRequest,
            breed,
            customSpeciesName,
            species,
            buttonsColor,
            connectionStateIcon,
            onShowDebugValuesLongClick,
            iconSize,
            batteryInfo,
            isCompactLayout,
            connectionStateMessage,
            onPlayPauseRequest,
            isMoreOptionsVisible,
            isPlaying,
            onToggleDarkMode,
            onToggleSound,
            enterPipModeRequest,
            isDarkMode,
            isSoundOn,
            this
        )
    }
}

@Composable
private fun SaveBackButton(
    onSaveBackRequest: () -> Unit,
    canRecord: Boolean,
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState,
    buttonsColor: Color,
    animatedVisibilityScope: AnimatedVisibilityScope
) {
    // The button is enabled only when canRecord is true. The click lambda is remembered per
    // onSaveBackRequest.
    IconButton(
        onClick = remember(onSaveBackRequest) { { onSaveBackRequest() } },
        enabled = canRecord
    ) {
        RecordBackwardIcon(
            recordingState,
            iconSize,
            recordingLottieData,
            recordingLottieProgress,
            buttonsColor
        )
    }
}

@Composable
private fun RecordBackwardIcon(
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState,
    buttonsColor: Color
) {
    // The animation is shown only in RECORDING_BACKWARD. Every other state, forward recording
    // included, shows the static replay icon tinted with buttonsColor, while the animation image
    // itself gets no tint.
    if (recordingState == RecordingState.RECORDING_BACKWARD) {
        // The painter calls the remembered lambda to get the current progress. Keying remember on
        // the state object keeps one lambda for each animation state.
        Image(
            painter = rememberLottiePainter(
                composition = recordingLottieData,
                progress = remember(recordingLottieProgress) { { recordingLottieProgress.value } }
            ),
            contentDescription = null,
            modifier = Modifier.size(iconSize)
        )
    } else {
        Icon(
            imageVector = Icons.Default.Replay10,
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = buttonsColor
        )
    }
}

@Composable
private fun RecordForwardIcon(
    recordingState: RecordingState,
    iconSize: Dp,
    recordingLottieData: LottieComposition,
    recordingLottieProgress: LottieAnimationState,
    recordIconColor: State<Color>
) {
    // This mirrors the backward icon, but the animation plays only in RECORDING_FORWARD. The
    // static record icon takes the animated recordIconColor, so it fades along with
    // isIconsVisible.
    if (recordingState == RecordingState.RECORDING_FORWARD) {
        Image(
            painter = rememberLottiePainter(
                composition = recordingLottieData,
                progress = remember(recordingLottieProgress) { { recordingLottieProgress.value } }
            ),
            contentDescription = null,
            modifier = Modifier.size(iconSize)
        )
    } else {
        Icon(
            painter = painterResource(Res.drawable.record),
            contentDescription = null,
            modifier = Modifier.size(iconSize),
            tint = currentRecordIconColor(recordIconColor)
        )
    }
}

private fun currentTimeColor(timeColor: State<Color>): Color = timeColor.value

/**
 * The State is read inside the composable that calls this function, so a colour change recomposes
 * the icon that uses it.
 */
private fun currentRecordIconColor(recordIconColor: State<Color>): Color = recordIconColor.value

// Lays out the record button, the save/back buttons and the elapsed acquisition time.
@Composable
private fun BoxWithConstraintsScope.EcgTopLeftButtonsContent(
    onRecordRequest: () -> Unit,
    recordingState: RecordingState,
    canRecord: Boolean,
    isIconsVisible: Boolean,
    iconSize: Float,
    recordingLottieData: LottieComposition?,
    recordingLottieProgress: LottieAnimationState,
    recordIconColor: State<Color>,
    onSaveBackRequest: () -> Unit,
    buttonsColor: Color,
    acquisitionTotalTime: String,
    timeColor: State<Color>,
) {
    Row(
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ){

        // The record button stays enabled during a forward recording even when canRecord is false,
        // so it can still be pressed then. For example, RECORDING_FORWARD with canRecord false
        // gives enabled true, while RECORDING_BACKWARD with canRecord false gives false.
        IconButton(
            onClick = { onRecordRequest() },
            enabled = recordingState == RecordingState.RECORDING_FORWARD || canRecord,
        ){
            EcgTopLeftButtonsRecordIcon(recordingState, iconSize, recordingLottieData, recordingLottieProgress, recordIconColor)
        }
        // Only the save/back button fades with isIconsVisible. The record button and the timer
        // stay visible in both modes.
        AnimatedVisibility(
            visible = isIconsVisible,
            enter = fadeIn(),
            exit = fadeOut(),
        ){
            EcgTopLeftButtonsSaveBack(onSaveBackRequest, canRecord, recordingState, iconSize, recordingLottieData, recordingLottieProgress, buttonsColor)
        }

        // The timer icon and its text read the same animated timeColor, so they change colour
        // together. The 8 dp spacing separates them inside this inner row.
        Row (
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The timer icon is fixed at 16 dp instead of the shared icon size, so it stays small
            // beside the text.
            Icon(
                imageVector = Icons.Default.Timer,
                contentDescription = null,
                modifier = Modifier.size(16.dp),
                tint = timeColor.value
            )
            Text(
                text = acquisitionTotalTime,
                color = timeColor.value,
                style = MaterialTheme.typography.bodyLarge,
            )
        }
    }
}
