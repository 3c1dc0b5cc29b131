/*
 * Turns a nullable parameter id and a removal handler into a no-argument callback; a null id skips
 * the call.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

internal class ParameterRemoveAction(
    private val parameterId: Int?,
    private val onRemoveParameterRequest: (Int) -> Unit,
) : () -> Unit {
    override fun invoke(
    ): Unit {
        parameterId?.let(onRemoveParameterRequest)
    }
}
