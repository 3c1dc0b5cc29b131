/*
 * Turns the view model's changeDrugsInCourse into a String-to-Unit callback, so the
 * drugs-in-course field can report edits without knowing the view model.
 */
package vet.inpulse.app.registration.screens.records.nibp

import vet.inpulse.app.registration.viewModels.records.nibp.NibpRecordProfileViewModel

internal class ChangeDrugsInCourseAction(
    private val viewModel: NibpRecordProfileViewModel
): (String) -> Unit {
    /**
     * Forwards the input string exactly as given.
     */
    override fun invoke(input: String) = viewModel.changeDrugsInCourse(input)
}
