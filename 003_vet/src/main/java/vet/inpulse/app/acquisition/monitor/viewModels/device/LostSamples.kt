/*
 * Packs the lost-sample counts for ECG, PPG, NIBP and capnography into one LostSamplesData value.
 */
package vet.inpulse.app.acquisition.monitor.viewModels.device

internal suspend fun lostSamples(
  ecg: Int,
  ppg: Int,
  nibp: Int,
  capno: Int
): MonitorAcquisitionDeviceViewModel.LostSamplesData =
  MonitorAcquisitionDeviceViewModel.LostSamplesData(ecg, ppg, nibp, capno)
