/*
 * Declares an empty class that holds no state and defines no behaviour.
 */
package vet.inpulse.app.registration.viewModels.records.anesthetic

class AnestheticRecordProfileViewModelKt
