package vet.inpulse.core.models.report.anesthetic_record
