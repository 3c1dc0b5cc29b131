package vet.inpulse.miroza.desktop.io.ble
