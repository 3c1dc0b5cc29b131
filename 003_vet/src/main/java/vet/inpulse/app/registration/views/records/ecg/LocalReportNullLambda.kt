/*
 * Function object that ignores its argument and returns null every time.
 */
package vet.inpulse.app.registration.views.records.ecg

object LocalReportNullLambda : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? {
        return null
    }
}
