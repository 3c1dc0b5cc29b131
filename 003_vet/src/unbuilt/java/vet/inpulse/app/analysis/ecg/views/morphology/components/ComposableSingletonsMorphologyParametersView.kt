/*
 * Wraps two composable lambdas, a faded thin divider for lazy list items and a settings icon, each
 * into one composable lambda instance stored as an internal field so callers reuse the same object
 * instead of building a new lambda on every composition.
 */
package vet.inpulse.app.analysis.ecg.views.morphology.components

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Takes LazyItemScope as its receiver because Modifier.animateItem() is only callable within that
 * scope; the color is onSurfaceVariant at 60% alpha.
 */
private val morphologyItemDividerLambda: @Composable LazyItemScope.() -> Unit = {
    HorizontalDivider(
        modifier = Modifier.animateItem(),
        thickness = 0.5.dp,
        color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f)
    )
}
private val morphologySettingsIconLambda: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Default.Settings,
        contentDescription = null
    )
}

// Cached composable lambda instances shared by MorphologyParametersView.
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$MorphologyParametersViewKt` {
  /**
   * The Function3 cast matches a composable with a LazyItemScope receiver plus the Composer and
   * Int parameters; the false argument is the library's tracked flag.
   */
  internal val `lambda$-1263079360`: Function3<LazyItemScope, Composer, Int, Unit> = composableLambdaInstance(-1263079360, false, morphologyItemDividerLambda) as Function3<LazyItemScope, Composer, Int, Unit>

  /**
   * A composable with no receiver takes only Composer and Int, so this instance is cast to
   * Function2.
   */
  internal val `lambda$-706273291`: Function2<Composer, Int, Unit> = composableLambdaInstance(-706273291, false, morphologySettingsIconLambda) as Function2<Composer, Int, Unit>
}
