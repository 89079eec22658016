/*
 * Keeps an application clock anchored to a reference time: the first call to any getter, or an
 * explicit initialize, takes the time from AppointmentService.getHLB(), falling back to the local
 * system clock when that is null, and records System.nanoTime at the same moment. Each getter then
 * adds the nanoseconds elapsed since that anchor, converts to the requested zone, and returns the
 * date, time or offset. All methods are synchronized, so anchor and nano reading are always
 * replaced together.
 */
package br.com.quabelix.hcm.mobilidadeclient.common;

import br.com.quabelix.hcm.mobilidadeclient.service.appointment.AppointmentService;

import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Objects;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class InternalLocalDate {

    @Autowired
    AppointmentService appointmentService;

    ZonedDateTime zonedDateTime;

    long nanoTime;

    private static final String DEFAULT_TIMEZONE = "America/Sao_Paulo";

    public synchronized void initialize() {
        zonedDateTime = appointmentService.getHLB();

        if(Objects.isNull(zonedDateTime)){
            zonedDateTime = ZonedDateTime.now();
        }

        // Taken after the reference time is obtained, so any delay in getHLB is not counted as
        // elapsed time.
        nanoTime = System.nanoTime();
    }

    public synchronized LocalDate getDate(String timeZone) {
        if(Objects.isNull(zonedDateTime)){
            initialize();
        }

        // A null zone falls back to America/Sao_Paulo; an unknown zone id makes ZoneId.of throw.
        if(Objects.isNull(timeZone)){
            timeZone = DEFAULT_TIMEZONE;
        }

        // Example: anchor 10:00:00Z and 90 s elapsed gives, in São Paulo at UTC-3, 07:01:30 on the
        // same date.
        return zonedDateTime.withZoneSameInstant(ZoneId.of(timeZone)).plusNanos(System.nanoTime() - nanoTime).toLocalDate();
    }

    public synchronized LocalTime getTime(String timeZone) {
        if(Objects.isNull(zonedDateTime)){
            initialize();
        }

        if(Objects.isNull(timeZone)){
            timeZone = DEFAULT_TIMEZONE;
        }

        return zonedDateTime.withZoneSameInstant(ZoneId.of(timeZone)).plusNanos(System.nanoTime() - nanoTime).toLocalTime();
    }

    public synchronized String getTimeZone(String timeZone) {
        if(Objects.isNull(zonedDateTime)){
            initialize();
        }

        if(Objects.isNull(timeZone)){
            timeZone = DEFAULT_TIMEZONE;
        }

        // Returns the offset text, such as "-03:00" for São Paulo, taken at the current adjusted
        // instant.
        return zonedDateTime.withZoneSameInstant(ZoneId.of(timeZone)).plusNanos(System.nanoTime() - nanoTime).getOffset().toString();
    }


}
