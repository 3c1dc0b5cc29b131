/*
 * Holds seven composable lambdas as properties of one object, so each is built once on first
 * access and the same instance is returned afterwards. Five wrap separately defined bodies through
 * composableLambdaInstance; two are inline row-scoped bodies that draw 18 dp outlined icons tinted
 * with the temperature colour.
 */
package vet.inpulse.app.shared.nibp.charts

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Speed
import androidx.compose.material.icons.outlined.Timer
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import vet.inpulse.app.theme.acquisitionColorsStyle

// Shared composable lambdas used by the result chart item views.
@Suppress("UNCHECKED_CAST")
object `ComposableSingletons$ResultChartItemViewKt` {
    /**
     * Each wrapped property passes the number from its name as the key and false as the tracked
     * flag, then casts the result to the function shape its callers expect; that cast is
     * unchecked, hence the suppression above.
     */
    internal val `lambda$_1558546002`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1558546002, false, `ComposableSingletons$ResultChartItemViewKt$3`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1903906075`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1903906075, false, `ComposableSingletons$ResultChartItemViewKt$4`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$_1091755767`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-1091755767, false, `ComposableSingletons$ResultChartItemViewKt$1`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    /**
     * The null content description marks the icon as decorative; the tint is read each time the
     * lambda runs, not when the object is initialized.
     */
    internal val `lambda$4910976`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Timer,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = acquisitionColorsStyle.current.temperature
        )
    }

    internal val `lambda$_2024927689`: Function3<RowScope, Composer, Int, Unit> =
        composableLambdaInstance(-2024927689, false, `ComposableSingletons$ResultChartItemViewKt$5`.INSTANCE)
            as Function3<RowScope, Composer, Int, Unit>

    internal val `lambda$2116266552`: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Outlined.Speed,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = acquisitionColorsStyle.current.temperature
        )
    }

    /**
     * Unlike the others, this wrapper takes no RowScope receiver, so it fits a plain composable
     * slot.
     */
    internal val `lambda$_1135412059`: Function2<Composer, Int, Unit> =
        composableLambdaInstance(-1135412059, false, `ComposableSingletons$ResultChartItemViewKt$2`.INSTANCE)
            as Function2<Composer, Int, Unit>
}
