package vet.inpulse.core.acquisition.modules.implementations

// Cancels the running NIBP procedure on the device, rethrowing any failure
internal class CancelNibpProcedureAction(
    private val owner: NibpAcquisitionControllerModuleImpl,
) {
    /**
     * The Int argument is ignored, and a failed cancel result is rethrown to the caller as its
     * exception.
     */
    suspend operator fun invoke(
        @Suppress("UNUSED_PARAMETER") it: Int,
    ) {
        owner.device.cancelNibpProcedure().getOrThrow()
    }
}
