/*
 * Keeps six composable lambdas, each taking a RowScope, a Color, a Composer and an Int, as single
 * instances held by one object. Each field wraps a singleton INSTANCE body in
 * composableLambdaInstance under its own integer key.
 */
package vet.inpulse.app.settings.views

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Holds the shared composable lambda instances used by the chart settings view.
public object `ComposableSingletons$ChartSettingsViewKt` {
  /**
   * composableLambdaInstance pairs the body with its integer key, and false marks it untracked;
   * the cast gives the field its four-argument type.
   */
  internal var `lambda$2125396961`: Function4<RowScope, Color, Composer, Int, Unit> =
    composableLambdaInstance(2125396961, false, `ComposableSingletons$ChartSettingsViewKt$lambda$2125396961$1`.INSTANCE)
      as Function4<RowScope, Color, Composer, Int, Unit>
    /**
     * Only this object can reassign the field, while code in the module can read it.
     */
    private set

  internal var `lambda$1828035992`: Function4<RowScope, Color, Composer, Int, Unit> =
    composableLambdaInstance(1828035992, false, `ComposableSingletons$ChartSettingsViewKt$lambda$1828035992$1`.INSTANCE)
      as Function4<RowScope, Color, Composer, Int, Unit>
    private set

  internal var `lambda$60331801`: Function4<RowScope, Color, Composer, Int, Unit> =
    composableLambdaInstance(60331801, false, `ComposableSingletons$ChartSettingsViewKt$lambda$60331801$1`.INSTANCE)
      as Function4<RowScope, Color, Composer, Int, Unit>
    private set

  /**
   * The field name writes the negative key with an underscore, while the call keeps its sign,
   * -1707372390.
   */
  internal var `lambda$_1707372390`: Function4<RowScope, Color, Composer, Int, Unit> =
    composableLambdaInstance(-1707372390, false, `ComposableSingletons$ChartSettingsViewKt$1`.INSTANCE)
      as Function4<RowScope, Color, Composer, Int, Unit>
    private set

  internal var `lambda$819890715`: Function4<RowScope, Color, Composer, Int, Unit> =
    composableLambdaInstance(819890715, false, `ComposableSingletons$ChartSettingsViewKt$lambda$819890715$1`.INSTANCE)
      as Function4<RowScope, Color, Composer, Int, Unit>
    private set

  /**
   * Like the field above, the negative key -947813476 keeps its sign only in the call.
   */
  internal var `lambda$_947813476`: Function4<RowScope, Color, Composer, Int, Unit> =
    composableLambdaInstance(-947813476, false, `ComposableSingletons$ChartSettingsViewKt$2`.INSTANCE)
      as Function4<RowScope, Color, Composer, Int, Unit>
    private set
}
