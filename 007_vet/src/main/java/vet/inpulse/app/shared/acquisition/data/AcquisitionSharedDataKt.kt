package vet.inpulse.app.shared.acquisition.data
