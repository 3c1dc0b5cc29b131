/*
 * Provides the logger that NibpProcedureRequest.fromJson uses to report parse failures.
 */
@file:JvmName("NibpProcedureRequestKt")

package vet.inpulse.shared.models

import vet.inpulse.shared.log.getCoreLogModule

internal val logger = getCoreLogModule().getLogger("NibpProcedureRequest")
