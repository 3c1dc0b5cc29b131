package vet.inpulse.miroza.core.device.data
