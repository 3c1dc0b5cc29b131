package vet.inpulse.app.acquisition.ecg.viewModels.device

/**
 * Determines whether the pad is currently being recorded: the streamed data type must carry
 * the pad and the pad lead must be among the selected leads.
 */
internal class AgilePadActiveCheck {
    /**
     * True only when both hold; BIPOLARS_WITH_PAD alone, or PAD selected under another data type,
     * yields false.
     */
    suspend operator fun invoke(
        dataType: vet.inpulse.miroza.core.device.data.EcgDataType,
        leads: Set<vet.inpulse.core.models.model.EcgLead>
    ) = dataType == vet.inpulse.miroza.core.device.data.EcgDataType.BIPOLARS_WITH_PAD &&
            leads.contains(vet.inpulse.core.models.model.EcgLead.PAD)
}
