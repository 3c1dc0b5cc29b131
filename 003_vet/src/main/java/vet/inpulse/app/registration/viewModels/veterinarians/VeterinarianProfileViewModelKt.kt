package vet.inpulse.app.registration.viewModels.veterinarians
