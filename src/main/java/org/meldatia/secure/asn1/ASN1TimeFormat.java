package org.meldatia.secure.asn1;

import org.bouncycastle.util.Properties;

/**
 * Helper methods for validating the content of ASN.1 UTCTime and
 * GeneralizedTime values.
 *
 * This class performs no parsing of field values; it only answers yes/no
 * to format checks.
 */
abstract class ASN1TimeFormat
{
    private static boolean isDigit(final byte b)
    {
        return (b >= '0') && (b <= '9');
    }

    private static boolean isDigits(final byte[] data, final int offset, final int count)
    {
        if (offset + count > data.length)
        {
            return false;
        }
        for (int i = 0; i < count; i++)
        {
            if (!isDigit(data[offset + i]))
            {
                return false;
            }
        }
        return true;
    }

    private static int twoDigit(final byte[] data, final int offset)
    {
        return ((data[offset] - '0') * 10) + (data[offset + 1] - '0');
    }

    private static boolean twoDigitsAt(final byte[] data, final int offset)
    {
        return (offset + 2 <= data.length)
                && isDigit(data[offset])
                && isDigit(data[offset + 1]);
    }

    /**
     * Gregorian rule, so 2000 is a leap year but 1900 is not.
     */
    private static boolean isLeapYear(final int year)
    {
        return ((year % 4) == 0) && (((year % 100) != 0) || ((year % 400) == 0));
    }

    private static int daysInMonth(final int month, final int year)
    {
        switch (month)
        {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                return 31;
            case 4:
            case 6:
            case 9:
            case 11:
                return 30;
            case 2:
                return isLeapYear(year) ? 29 : 28;
            // Never reached from validMonthDayHour, which rejects months outside 1..12 first.
            default:
                return 31;
        }
    }

    /**
     * A UTCTime string consists of:
     *   <pre>
     *     YYMMDDhhmmZ                       (11 chars)
     *     YYMMDDhhmmssZ                     (13 chars)
     *     YYMMDDhhmm(+|-)hhmm               (15 chars)
     *     YYMMDDhhmmss(+|-)hhmm             (17 chars)
     *   </pre>
     */
    static boolean isValidUTCTime(final byte[] data)
    {
        final int len = data.length;
        if ((len != 11) && (len != 13) && (len != 15) && (len != 17))
        {
            return false;
        }
        // The digit check runs first because validMonthDayHour and twoDigit read the bytes as
        // digits without checking them. The length check above guarantees at least 11 bytes here.
        if (!isDigits(data, 0, 10) || !validMonthDayHour(data, 2) || (twoDigit(data, 8) > 59))
        {
            return false;
        }
        switch (len)
        {
            case 11:
                return data[10] == 'Z';
            case 13:
                return validSeconds(data, 10) && (data[12] == 'Z');
            case 15:
                return isZoneOffsetHHMM(data, 10);
            case 17:
                return validSeconds(data, 10) && isZoneOffsetHHMM(data, 12);
            default:
                return false;
        }
    }

    /**
     * A UTCTime string has a 2 digit year whose century is taken
     * as 19 if the year is >= 50, and 20 if the year is < 50.
     */
    private static int yearAt(final byte[] data, final int offset)
    {
        // Offset 2 means the UTCTime layout, where the year is YY. So "49" gives 2049 and "50"
        // gives 1950. Otherwise the first four bytes are the year, so "2024" gives 20 * 100 + 24.
        if (offset == 2)
        {
            final int yy = twoDigit(data, 0);
            return (yy >= 50) ? 1900 + yy : 2000 + yy;
        }
        return (twoDigit(data, 0) * 100) + twoDigit(data, 2);
    }

    private static boolean validSeconds(final byte[] data, final int offset)
    {
        return twoDigitsAt(data, offset) && (twoDigit(data, offset) <= 59);
    }

    /**
     * Validates the MM, DD and hh fields. The caller guarantees that these
     * and the year are all valid digits.
     */
    private static boolean validMonthDayHour(final byte[] data, final int offset)
    {
        final int month = twoDigit(data, offset);
        final int day = twoDigit(data, offset + 2);
        final int hour = twoDigit(data, offset + 4);
        if ((month < 1) || (month > 12) || (day < 1) || (hour > 23))
        {
            return false;
        }
        // A day past the month's end, such as 29 February 2023, is rejected unless this override
        // property is set. A day of 31 in April is handled the same way.
        if (day > daysInMonth(month, yearAt(data, offset)))
        {
            return Properties.isOverrideSet("org.meldatia.secure.asn1.allow_non_der_time");
        }
        return true;
    }

    private static boolean isZoneOffsetHHMM(final byte[] data, final int offset)
    {
        // The offset must end the input exactly, so nothing may trail it. Offset hours may be
        // 00..14.
        if (offset + 5 != data.length)
        {
            return false;
        }
        final byte sign = data[offset];
        if ((sign != '+') && (sign != '-'))
        {
            return false;
        }
        if (!isDigits(data, offset + 1, 4))
        {
            return false;
        }
        return (twoDigit(data, offset + 1) <= 14) && (twoDigit(data, offset + 3) <= 59);
    }

    private static boolean isZoneOffsetHH(final byte[] data, final int offset)
    {
        if (offset + 3 != data.length)
        {
            return false;
        }
        final byte sign = data[offset];
        if ((sign != '+') && (sign != '-'))
        {
            return false;
        }
        if (!twoDigitsAt(data, offset + 1))
        {
            return false;
        }
        return twoDigit(data, offset + 1) <= 14;
    }

    /**
     * A GeneralizedTime string consists of:
     *   <pre>
     *     YYYYMMDDhh[mm[ss]][(.|,)d+][Z|(+|-)hh[mm]]
     *   </pre>
     */
    static boolean isValidGeneralizedTime(final byte[] data)
    {
        final int len = data.length;
        // YYYYMMDDhh is mandatory
        if (len < 10)
        {
            return false;
        }
        // Validate the YYYYMMDDhh fields
        if (!isDigits(data, 0, 10) || !validMonthDayHour(data, 4))
        {
            // a month, day or hour field is bad
            return false;
        }
        // Optional minute and seconds fields
        int idx = 10;
        // Minutes count only when both digits are present. A lone extra digit leaves idx at 10 and
        // then fails the time zone checks.
        if (twoDigitsAt(data, 10))
        {
            if (twoDigit(data, 10) > 59)
            {
                return false; // bad minute field
            }
            idx = 12;
            // Seconds are looked for only after minutes, matching the hh[mm[ss]] layout.
            if (twoDigitsAt(data, 12))
            {
                if (twoDigit(data, 12) > 59)
                {
                    return false; // bad seconds field
                }
                idx = 14;
            }
        }
        // Skip the (optional) fractional seconds field, introduced by '.' or ','
        if (idx < len)
        {
            final byte fraction = data[idx];
            if ((fraction == '.') || (fraction == ','))
            {
                idx++;
                int digits = idx;
                while ((digits < len) && isDigit(data[digits]))
                {
                    digits++;
                }
                // A '.' or ',' with no digits after it, as in "2024010112.", is rejected.
                if (digits == idx)
                {
                    return false; // missing fraction digits
                }
                idx = digits;
            }
        }
        // Consume an (optional) time zone (Z or (+|-)hhmm or (+|-)hh)
        if (idx == len)
        {
            return true;
        }
        final byte tz = data[idx];
        if (tz == 'Z')
        {
            // Z must be the last byte.
            return (idx + 1) == len;
        }
        // Each form requires the offset to end the input, so at most one of them can match.
        return isZoneOffsetHHMM(data, idx) || isZoneOffsetHH(data, idx);
    }

    /**
     * A UTCTime value string consisting only of the YYMMDDhhmmss digits,
     * without any time zone.
     */
    static boolean isZoneLessUTCTime(final byte[] data)
    {
        // The length of 12 leaves room for exactly YYMMDDhhmmss and no zone.
        return (data.length == 12)
                && isDigits(data, 0, 10)
                && validMonthDayHour(data, 2)
                && (twoDigit(data, 8) <= 59)
                && validSeconds(data, 10);
    }
}
