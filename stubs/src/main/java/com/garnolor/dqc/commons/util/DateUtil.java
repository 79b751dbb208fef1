// Stand-in for the host's date helpers, in ISO forms (they end up in SQL literals and CSV files):
// "US" dates are yyyy-MM-dd HH:mm:ss (days yyyy-MM-dd), SOAP dates are xsd:dateTime. The parsers
// return null for text they cannot read.
package com.garnolor.dqc.commons.util;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public class DateUtil {

    private static final DateTimeFormatter US_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final DateTimeFormatter US_DATE_MS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS");
    private static final DateTimeFormatter US_DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter SOAP_DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSXXX");

    public static String formatUsDate(Date date) {
        return date == null ? null : US_DATE.format(local(date));
    }

    public static String formatUsDay(Date date) {
        return date == null ? null : US_DAY.format(local(date));
    }

    /** Reads yyyy-MM-dd HH:mm:ss (with or without .SSS) or yyyy-MM-dd; null if it is neither. */
    public static Date parseUsDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        try {
            if (s.length() == 10) {
                return toDate(LocalDate.parse(s, US_DAY).atStartOfDay());
            }
            return toDate(LocalDateTime.parse(s, s.length() > 19 ? US_DATE_MS : US_DATE));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    public static String formatSoapDate(Date date) {
        return date == null ? null : SOAP_DATE.format(date.toInstant().atZone(ZoneId.systemDefault()));
    }

    /** Reads an xsd:dateTime, with or without zone offset (then local time); null if it is none. */
    public static Date parseSoapDate(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        try {
            return Date.from(OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            try {
                return toDate(LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            } catch (DateTimeParseException e2) {
                return null;
            }
        }
    }

    private static LocalDateTime local(Date date) {
        return LocalDateTime.ofInstant(date.toInstant(), ZoneId.systemDefault());
    }

    private static Date toDate(LocalDateTime dateTime) {
        return Date.from(dateTime.atZone(ZoneId.systemDefault()).toInstant());
    }
}
