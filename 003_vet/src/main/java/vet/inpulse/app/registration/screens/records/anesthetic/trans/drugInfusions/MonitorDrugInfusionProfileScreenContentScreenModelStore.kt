/*
 * Supplies a store lookup function that ignores its String key.
 */
package vet.inpulse.app.registration.screens.records.anesthetic.trans.drugInfusions

import cafe.adriel.voyager.core.model.ScreenModelStore

/**
 * Every key, including an empty one, yields the same ScreenModelStore object.
 */
internal val monitorDrugInfusionProfileScreenModelStore: (String) -> ScreenModelStore = { ScreenModelStore }
