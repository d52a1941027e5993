/*
 * Turns ISO 8601 strings of seven fixed shapes into Date values, reading every wall time as UTC.
 * determineFormatType picks a shape from the string's length and, for longer strings, from whether
 * it ends in 'Z'. parse then sends plain and 'Z' shapes to a SimpleDateFormat with the matching
 * pattern. Offset shapes go to parseDateTimeWithOffset, which parses the part before the sign and
 * then shifts it by the milliseconds that parseHourMinute reads from the hh:mm tail. Any exception
 * along the way leaves parse as a DateTimeParseException.
 */
package com.braneria.sdk.utils;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

/**
 * Parser for ISO 8601 date time strings.
 */
public class DateTimeParser {
    /**
     * SimpleDateFormat patterns for the plain and 'Z' shapes; the quoted 'T' and 'Z' match those
     * letters literally, so the UTC zone comes from setTimeZone rather than from the text.
     */
    interface FormatString {
        public static final String YYYY = "yyyy"; // 2010
        public static final String YYYY_MM = "yyyy-MM"; // 2010-07
        public static final String YYYY_MM_DD = "yyyy-MM-dd"; // 2010-07-15
        public static final String YYYY_MM_DD_T_HH_MM_Z = "yyyy-MM-dd'T'HH:mm'Z'"; // 2010-07-15T09:20Z
        public static final String YYYY_MM_DD_T_HH_MM_SS_Z = "yyyy-MM-dd'T'HH:mm:ss'Z'"; // 2010-07-15T09:20:30Z
    }

    /**
     * Both units are seconds; parseHourMinute converts its total to milliseconds only at the end.
     */
    private static final long ONE_HOUR = 60 * 60;
    private static final long ONE_MINUTE = 60;
    /**
     * Exactly five characters with hours 00 to 23 and minutes 00 to 59, so an offset such as 24:00
     * or 5:30 fails the match.
     */
    private static final String HH_MM_MATCHER = "^(0[0-9]|1[0-9]|2[0-3]):[0-5][0-9]$";

    /**
     * Parse the string in Iso8601 date time format to {@link Date}
     *
     * @param isoDateTimeString
     *            date time string in the format of Iso8601
     * @return the parsed {@link Date} object
     * @throws Exception
     *             when the given isoDateTimeString does not meet the Iso8601 format
     *             requirement
     */
    public Date parse(String isoDateTimeString) throws Exception {
        try {
            // An empty string makes charAt(-1) throw inside determineFormatType, and a null makes
            // length() throw; both are rewrapped below.
            Iso8601DateTimeType type = determineFormatType(isoDateTimeString);
            Date date = null;
            switch (type) {
                case YYYY: {
                    date = parseSimpleDateTimeFormat(isoDateTimeString, FormatString.YYYY);
                    break;
                }
                case YYYY_MM: {
                    date = parseSimpleDateTimeFormat(isoDateTimeString, FormatString.YYYY_MM);
                    break;
                }
                case YYYY_MM_DD: {
                    date = parseSimpleDateTimeFormat(isoDateTimeString, FormatString.YYYY_MM_DD);
                    break;
                }
                case YYYY_MM_DD_T_HH_MM_Z: {
                    date = parseSimpleDateTimeFormat(isoDateTimeString, FormatString.YYYY_MM_DD_T_HH_MM_Z);
                    break;
                }
                case YYYY_MM_DD_T_HH_MM_SS_Z: {
                    date = parseSimpleDateTimeFormat(isoDateTimeString, FormatString.YYYY_MM_DD_T_HH_MM_SS_Z);
                    break;
                }
                case YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS:
                case YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS: {
                    date = parseDateTimeWithOffset(type, isoDateTimeString);
                    break;
                }
            }
            return date;
        } catch (Exception e) {
            // Every failure is rewrapped, including unchecked ones and the DateTimeParseException
            // from parseHourMinute, so callers catch one type; only the cause's message is kept.
            throw new DateTimeParseException("Opps!!! " + e.getMessage());
        }
    }

    private Date parseDateTimeWithOffset(Iso8601DateTimeType type, String isoDateTimeString) throws Exception {
        SimpleDateFormat dateFormat = null;
        if (Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS == type) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
        } else {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
        }

        // Back up over the five hh:mm characters and one more for the sign, e.g. 22 - 5 - 1 = 16
        // for "2010-07-15T11:22+02:00", where index 16 holds '+'.
        int startIndexOfZone = type.length - Iso8601DateTimeType.ZONE.length - 1;
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(timeZone);

        // The local part before the sign is read as if it were UTC, and the offset is applied by
        // hand below.
        Date d = dateFormat.parse(isoDateTimeString.substring(0, startIndexOfZone));
        // A '+' offset means local time is ahead of UTC, so it is subtracted: 11:22+02:00 gives
        // 09:22 UTC. Any other character at this index takes the adding branch.
        if ('+' == isoDateTimeString.charAt(startIndexOfZone)) {
            return new Date(d.getTime() - parseHourMinute(isoDateTimeString.substring(startIndexOfZone + 1)));
        } else {
            return new Date(d.getTime() + parseHourMinute(isoDateTimeString.substring(startIndexOfZone + 1)));
        }
    }

    /**
     * Returns the offset in milliseconds, e.g. "05:30" gives 5 * 3600 + 30 * 60 = 19800 seconds,
     * returned as 19,800,000.
     */
    private long parseHourMinute(String hhmm) throws DateTimeParseException {
        if (null == hhmm) {
            throw new IllegalArgumentException("hh:mm is null bro");
        }

        if (!hhmm.matches(HH_MM_MATCHER)) {
            throw new DateTimeParseException("Failed to parse hour and minutes offset. Is it in the form 'hh:mm'? = " + hhmm);
        }

        long seconds = 0;
        try {
            int index = 0;
            // The regex check above guarantees that positions 0, 1, 3 and 4 are digits, so toInt
            // always yields 0 to 9 here.
            seconds += ((10 * toInt(hhmm.charAt(index++))) + toInt(hhmm.charAt(index++))) * ONE_HOUR;
            ++index; // skip ':'
            seconds += ((10 * toInt(hhmm.charAt(index++))) + toInt(hhmm.charAt(index++))) * ONE_MINUTE;
        } catch (Exception e) {
            throw new DateTimeParseException("Failed to parse hour and minutes offset. Is it in the form 'hh:mm'? = " + hhmm + ", exception: " + e.getMessage());
        }
        return seconds * 1000;
    }

    /**
     * A new SimpleDateFormat is built on each call, so no formatter instance is shared between
     * threads.
     */
    private Date parseSimpleDateTimeFormat(String isoDateTimeString, String formatString) throws Exception {
        DateFormat dateFormat = new SimpleDateFormat(formatString);
        TimeZone timeZone = TimeZone.getTimeZone("UTC");
        dateFormat.setTimeZone(timeZone);
        return dateFormat.parse(isoDateTimeString);
    }

    /**
     * Callers only pass characters that HH_MM_MATCHER has already matched as digits.
     */
    private static int toInt(char c) {
        return c - 0x30;
    }

    /**
     * Only the length is checked here; the content is checked later by the formatter. Lengths 4, 7
     * and 10 map directly. A trailing 'Z' gives the seconds form at length 20 and the minutes form
     * at any other length, so "2010-07-15T09:20Z" (17) is read as minutes. Without 'Z', length 25
     * gives seconds with an offset and any other length gives minutes with an offset.
     */
    private Iso8601DateTimeType determineFormatType(String isoString) {
        int length = isoString.length();
        if (length == Iso8601DateTimeType.YYYY.length) {
            return Iso8601DateTimeType.YYYY;
        } else if (length == Iso8601DateTimeType.YYYY_MM.length) {
            return Iso8601DateTimeType.YYYY_MM;
        } else if (length == Iso8601DateTimeType.YYYY_MM_DD.length) {
            return Iso8601DateTimeType.YYYY_MM_DD;
        } else {
            if ('Z' == isoString.charAt(length - 1)) {
                if (length == Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_Z.length) {
                    return Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_Z;
                } else {
                    return Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_Z;
                }
            } else {
                if (length == Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS.length) {
                    return Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS;
                } else {
                    return Iso8601DateTimeType.YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS;
                }
            }
        }
    }

    /**
     * Each length is the exact character count of its shape. ZONE is not a shape that parse
     * handles; it gives the length of the hh:mm offset, which is used to find the sign.
     */
    enum Iso8601DateTimeType {
        YYYY(4),// 2010
        YYYY_MM(7),// 2010-07
        YYYY_MM_DD(10),// 2010-07-15
        YYYY_MM_DD_T_HH_MM_Z(17),// 2010-07-15T11:22Z
        YYYY_MM_DD_T_HH_MM_SS_Z(20),// 2010-07-15T10:40:22Z
        YYYY_MM_DD_T_HH_MM_PLUS_OR_MINUS(22),// 2010-07-15T11:22+hh:mm or 2010-07-15T11:22-hh:mm
        YYYY_MM_DD_T_HH_MM_SS_PLUS_OR_MINUS(25),// 2010-07-15T11:22:22+hh:mm or 2010-07-15T11:22:22-hh:mm
        ZONE(5),// Timezone designator, either +/- hh:mm against UTC time
        ;

        public final int length;

        private Iso8601DateTimeType(int length) {
            this.length = length;
        }
    }

    /**
     * A checked exception that carries only a message.
     */
    public static class DateTimeParseException extends Exception {
        public DateTimeParseException(String message) {
            super(message);
        }
    }
}
