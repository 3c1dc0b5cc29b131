package vet.inpulse.app.registration.viewModels.establishments
