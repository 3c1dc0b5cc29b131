package vet.inpulse.app.chat.views

import kotlinx.datetime.LocalDate
import kotlinx.datetime.LocalDateTime
import kotlinx.datetime.format.DateTimeFormat
import kotlinx.datetime.format.Padding
import kotlinx.datetime.format.char

/**
 * Chat list dates: month first in the US (12/31/2024), day first in Brazil and Spain (31/12/2024).
 */
object DateFormats {
    val usDateFormat: DateTimeFormat<LocalDate> = LocalDate.Format {
        monthNumber()
        char('/')
        // monthNumber and day pad to two digits by default, so 1 March 2024 prints 03/01/2024.
        day()
        char('/')
        year()
    }

    val brEsDateFormat: DateTimeFormat<LocalDate> = LocalDate.Format {
        day()
        char('/')
        monthNumber()
        char('/')
        year()
    }
}

/**
 * Chat list times: 12-hour clock with AM/PM in the US (3:05 PM), 24-hour clock in Brazil and Spain
 * (15:05).
 */
object TimeFormats {
    val usTimeFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        // Padding.NONE drops only the hour's leading zero, giving 3:05 PM; minute still pads.
        amPmHour(padding = Padding.NONE)
        char(':')
        minute()
        char(' ')
        amPmMarker("AM", "PM")
    }

    val brEsTimeFormat: DateTimeFormat<LocalDateTime> = LocalDateTime.Format {
        // hour counts 0 to 23 and pads, so 9:05 AM prints 09:05.
        hour()
        char(':')
        minute()
    }
}
