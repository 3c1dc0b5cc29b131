/*
 * Registers three keyedFactory definitions whose lambdas build screen VMs from a Uuid argument,
 * then opens a desktop window showing MainScreen.
 */
package test

import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import kotlin.uuid.Uuid
import org.koin.core.context.startKoin
import org.koin.dsl.module

fun main() {
    startKoin {
        modules(
            module {
                // The cast throws ClassCastException if the argument is not a Uuid.
                keyedFactory  { uuid -> SecondScreenVM(uuid as Uuid) }
                keyedFactory  { uuid -> FirstTabScreenVM(uuid as Uuid) }
                keyedFactory  { uuid -> SecondTabScreenVM(uuid as Uuid) }
            }
        )
    }
    application {
        Window(onCloseRequest = ::exitApplication) {
            MainScreen()
        }
    }
}
