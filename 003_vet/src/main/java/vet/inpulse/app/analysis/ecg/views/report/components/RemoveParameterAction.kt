/*
 * Invokes onRemoveParameterRequest with the stored id; when that id is null, nothing happens.
 */
package vet.inpulse.app.analysis.ecg.views.report.components

internal class RemoveParameterAction(
    private val parameterIdFound: Int?,
    private val onRemoveParameterRequest: (Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        parameterIdFound?.let { id -> onRemoveParameterRequest(id) }
    }
}
