package vet.inpulse.core.models.model

/**
 * Sealed, so an exhaustive when must handle every object and InProgress; unlike the other models
 * here, it carries no Serializable annotation.
 */
sealed interface DataSyncStatus {
    data object Unknown : DataSyncStatus

    /** Actualizaci√≥n vaya a comenzar **/
    data object NotStarted : DataSyncStatus

    /** Fase actualizando **/
    data object NotFinished : DataSyncStatus

    /** Server no contiene subscrita la tabla **/
    data object NoDataAvailable : DataSyncStatus

    /** Cliente contiene datos pero server no **/
    data object UploadRequired : DataSyncStatus

    /** Cliente no contiene datos pero server si **/
    data object DownloadRequired : DataSyncStatus

    /** Estan actualizados cliente y server **/
    data object FullySync : DataSyncStatus

    /**
     * Esta progresando actualizar
     *
     * @param progress Porcentaje de data actualizada
     */
    data class InProgress(
        val progress: Float,
    ) : DataSyncStatus
}
