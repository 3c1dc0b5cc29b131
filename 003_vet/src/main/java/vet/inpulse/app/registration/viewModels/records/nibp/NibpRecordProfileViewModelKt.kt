package vet.inpulse.app.registration.viewModels.records.nibp
