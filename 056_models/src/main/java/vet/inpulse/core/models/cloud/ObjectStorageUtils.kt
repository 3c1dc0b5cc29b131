/*
 * Builds storage paths that nest each id under a prefix folder of its first three characters.
 */
package vet.inpulse.core.models.cloud

fun getRelativeRecordFolderInObjectStorage(recordId: String): String {
    // Example: abc123 gives records/abc/abc123; shorter ids become their own prefix.
    return "records/" + recordId.take(3) + "/" + recordId
}

fun getOrgFolderInObjectStorage(orgId: String): String {
    return "organizations/" + orgId.take(3) + "/" + orgId
}

fun getTelemedicineCenterFolderInObjectStorage(centerId: String): String {
    return "telemedicine_centers/" + centerId.take(3) + "/" + centerId
}

fun getUserPhraseBankInObjectStorage(userId: String): String {
    return "users/" + userId.take(3) + "/" + userId + "/phrase_bank.json"
}
