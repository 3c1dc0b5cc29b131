/*
 * Builds a fixed set of composable lambdas once, when the object is first loaded, so every caller
 * gets the same instances rather than new ones each time. Each field wraps a singleton block
 * object with composableLambdaInstance, using a fixed integer key and tracking set to false. The
 * result is then cast to the function shape that callers invoke. No field holds mutable state, so
 * they can be read in any order.
 */
package vet.inpulse.app.registration.screens.records.ecg

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import vet.inpulse.app.shared.analysis.downloader.ecgAnalysis.EcgReportPdfState

// Shared composable lambda instances of the ECG record profile screen, keyed by their group keys.
public object `ComposableSingletons$EcgRecordProfileScreenKt` {
  /**
   * The key is the number in the field name, with a leading underscore meaning minus, so this
   * field uses -1476544037. The cast is unchecked, and a block of another shape would fail only
   * when it is invoked.
   */
  internal val `lambda$_1476544037`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-1476544037, false, `ComposableSingletons$EcgRecordProfileScreenKt$1`.INSTANCE)
          as Function2<Composer, Int, Unit>

  internal val `lambda$_2051234008`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-2051234008, false, `ComposableSingletons$EcgRecordProfileScreenKt$2`.INSTANCE)
          as Function2<Composer, Int, Unit>

  internal val `lambda$1259289954`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(1259289954, false, `ComposableSingletons$EcgRecordProfileScreenKt$lambda$1259289954$1`.INSTANCE)
          as Function2<Composer, Int, Unit>

  /**
   * Opt-in is required because Uuid is experimental in the Kotlin standard library. This shape
   * adds an AnimatedContentScope receiver and a Uuid-to-EcgReportPdfState map ahead of the
   * trailing Composer and Int.
   */
  @OptIn(ExperimentalUuidApi::class)
  internal val `lambda$803722734`: Function4<AnimatedContentScope,
      Map<Uuid, EcgReportPdfState>, Composer, Int, Unit> =
      composableLambdaInstance(803722734, false, `ComposableSingletons$EcgRecordProfileScreenKt$lambda$803722734$1`.INSTANCE)
          as Function4<AnimatedContentScope, Map<Uuid, EcgReportPdfState>, Composer, Int, Unit>

  internal val `lambda$_487406182`: Function2<Composer, Int, Unit> =
      composableLambdaInstance(-487406182, false, `ComposableSingletons$EcgRecordProfileScreenKt$3`.INSTANCE)
          as Function2<Composer, Int, Unit>

  /**
   * The four RowScope fields share one shape and differ only in their key and block.
   */
  internal val `lambda$804206088`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(804206088, false, `ComposableSingletons$EcgRecordProfileScreenKt$lambda$804206088$1`.INSTANCE)
          as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$226567308`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(226567308, false, `ComposableSingletons$EcgRecordProfileScreenKt$lambda$226567308$1`.INSTANCE)
          as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$370977003`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(370977003, false, `ComposableSingletons$EcgRecordProfileScreenKt$lambda$370977003$1`.INSTANCE)
          as Function3<RowScope, Composer, Int, Unit>

  internal val `lambda$1770217060`: Function3<RowScope, Composer, Int, Unit> =
      composableLambdaInstance(1770217060, false, `ComposableSingletons$EcgRecordProfileScreenKt$lambda$1770217060$1`.INSTANCE)
          as Function3<RowScope, Composer, Int, Unit>
}
