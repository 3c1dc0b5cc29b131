package vet.inpulse.core.models.model
