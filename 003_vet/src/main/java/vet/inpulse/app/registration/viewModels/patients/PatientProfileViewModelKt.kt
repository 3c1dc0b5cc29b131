package vet.inpulse.app.registration.viewModels.patients
