package vet.inpulse.core.acquisition.modules

/** 마커 인터페이스 */
sealed interface AcquisitionControllerModule
