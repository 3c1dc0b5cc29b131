/*
 * Provides ready-made composable lambdas for the NIBP result chart views. Six of them draw an 18dp
 * icon tinted with the theme's temperature color. The seventh builds ten sample measurements and
 * shows them in an adaptive staggered grid of ResultChartItemView. Each sample pairs fixed
 * pressures of 120/100/80 and a pulse of 60 with its own cuff-pressure series from
 * createNibpOscillometryChartData. The samples are timestamped two minutes apart, going back from
 * the current time.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.staggeredgrid.LazyVerticalStaggeredGrid
import androidx.compose.foundation.lazy.staggeredgrid.StaggeredGridCells
import androidx.compose.foundation.lazy.staggeredgrid.items
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.TrendingDown
import androidx.compose.material.icons.outlined.FavoriteBorder
import androidx.compose.material.icons.outlined.Schedule
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.material3.windowsizeclass.WindowWidthSizeClass
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import cafe.adriel.voyager.navigator.currentOrThrow
import zalnenex.app.generated.resources.Res
import zalnenex.app.generated.resources.earthquake
import kotlin.time.Clock
import kotlin.time.Duration.Companion.minutes
import kotlin.uuid.Uuid
import org.jetbrains.compose.resources.painterResource
import vet.inpulse.app.LocalWindowSizeClass
import vet.inpulse.app.shared.utils.createNibpOscillometryChartData
import vet.inpulse.app.theme.acquisitionColorsStyle
import vet.inpulse.core.models.record_data.BloodPressure
import vet.inpulse.core.models.record_data.BloodPressures
import vet.inpulse.core.models.record_data.NibpMeasurementSummary
import vet.inpulse.core.models.record_data.PulsePerMinute

/**
 * Each lambda is stored as a val, so one instance is created and shared by every caller.
 */
internal object ComposableSingletonsResultChartItemViewKt {
  /**
   * The six icon lambdas take a RowScope receiver, so they can only be invoked inside a row-like
   * scope, and they read their tint from the acquisitionColorsStyle composition local.
   */
  val lambda_1558546002: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Schedule, contentDescription = null, modifier = Modifier.size(18.dp), tint = acquisitionColorsStyle.current.temperature)
  }

  /**
   * Unlike the others, this icon comes from a drawable resource loaded through painterResource
   * instead of a vector from Icons.
   */
  val lambda_1903906075: @Composable RowScope.() -> Unit = {
    Icon(painter = painterResource(Res.drawable.earthquake), contentDescription = null, modifier = Modifier.size(18.dp), tint = acquisitionColorsStyle.current.temperature)
  }

  val lambda_1091755767: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.FavoriteBorder, contentDescription = null, modifier = Modifier.size(18.dp), tint = acquisitionColorsStyle.current.temperature)
  }

  val lambda_4910976: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Timer, contentDescription = null, modifier = Modifier.size(18.dp), tint = acquisitionColorsStyle.current.temperature)
  }

  val lambda_2024927689: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.AutoMirrored.Outlined.TrendingDown, contentDescription = null, modifier = Modifier.size(18.dp), tint = acquisitionColorsStyle.current.temperature)
  }

  val lambda_2116266552: @Composable RowScope.() -> Unit = {
    Icon(imageVector = Icons.Outlined.Speed, contentDescription = null, modifier = Modifier.size(18.dp), tint = acquisitionColorsStyle.current.temperature)
  }

  /**
   * Nothing here is remembered, so every recomposition draws new random record IDs and a new
   * current time.
   */
  val lambda_1135412059: @Composable () -> Unit = {
    val systolic = BloodPressure.Systolic(value = 120)
    val mean = BloodPressure.Mean(value = 100)
    val diastolic = BloodPressure.Diastolic(value = 80)
    val now = Clock.System.now()
    val exampleData = List(10) {
      // Produces one cuff-pressure series for each of the ten items.
      createNibpOscillometryChartData()
    }.mapIndexed { index, it ->
      val time = (now - 2.minutes * index).toEpochMilliseconds()
      // Every sample is marked as error-free: it has no error code and hadMeasurementError is
      // false.
      NibpMeasurementChartData.Loaded(
        recordID = Uuid.random(),
        measurement = NibpMeasurementSummary(
          time = time,
          bloodPressures = BloodPressures(systolic, mean, diastolic, pulsePressure = null),
          pulserate = PulsePerMinute(60),
          errorCode = null,
        ),
        hadMeasurementError = false,
        cuffPressureValues = it,
      )
    }
    val sizeCol = if(LocalWindowSizeClass.currentOrThrow.widthSizeClass == WindowWidthSizeClass.Compact) 290.dp else 400.dp
    LazyVerticalStaggeredGrid(
      columns = StaggeredGridCells.Adaptive(sizeCol),
      modifier = Modifier.fillMaxSize(),
      verticalItemSpacing = 8.dp,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // The minimum column width is 290dp on compact widths and 400dp otherwise. For example, a
      // 900dp-wide grid with 8dp spacing fits two 400dp columns. currentOrThrow throws if no
      // window size class has been provided.
      items(exampleData) {
        ResultChartItemView(it, modifier = Modifier)
      }
    }
  }
}
