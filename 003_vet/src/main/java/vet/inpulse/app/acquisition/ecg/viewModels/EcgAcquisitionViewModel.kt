package vet.inpulse.app.acquisition.ecg.viewModels
