/*
 * Holds four lambdas, each a composable taking a Color, created once when the object is first
 * accessed so every call site reuses the same instance.
 */
package vet.inpulse.app.analysis.ecg.views.parallel

import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.graphics.Color

// Shared composable lambda instances used by the parallel analysis view.
@Suppress("UNCHECKED_CAST")
internal object ComposableSingletonsParallelAnalysisViewKt {
    /**
     * The integer argument is the lambda's key, and false marks it as not tracked for
     * recomposition.
     */
    val lambda632249861: Function3<Color, Composer, Int, Unit> = composableLambdaInstance(632249861, false, Lambda632249861) as Function3<Color, Composer, Int, Unit>

    val lambda299979460: Function3<Color, Composer, Int, Unit> = composableLambdaInstance(-299979460, false, Lambda299979460) as Function3<Color, Composer, Int, Unit>

    val lambda636736125: Function3<Color, Composer, Int, Unit> = composableLambdaInstance(636736125, false, Lambda636736125) as Function3<Color, Composer, Int, Unit>

    val lambda1573451710: Function3<Color, Composer, Int, Unit> = composableLambdaInstance(1573451710, false, Lambda1573451710) as Function3<Color, Composer, Int, Unit>
}
