/*
 * Tests of MyDataTime: checking long date-time strings, packing a date into one int and converting
 * it to and from milliseconds, and string conversions with their failure values.
 */
package cn.mo29.bttemp2022;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import cn.mo29.bttemp2022.tools.MyDataTime;

@RunWith(RobolectricTestRunner.class)
public class MyDataTimeTest {

    @Test
    public void longFormatChecksShapeRangesMonthLengthsAndLeapYears() {
        // Single-digit month, day and hour are accepted, as are 29 February 2024 and 0:00.
        for (String ok : new String[]{"2024-02-29 10:00", "2023-12-31 23:59", "1900-1-5 1:05", "2023-04-30 0:00"}) {
            assertTrue(ok, MyDataTime.valiDateTimeWithLongFormat(ok));
        }
        // Rejected: 29 February in 2023 and in 2100 (a century year not divisible by 400), 31
        // April, month 13, a year before 1900, hour 24, no time, a two-digit year, and slashes.
        for (String bad : new String[]{"2023-02-29 10:00", "2100-02-29 10:00", "2023-04-31 10:00", "2023-13-01 10:00",
                "1899-01-01 10:00", "2023-01-01 24:00", "2023-01-01", "23-01-01 10:00", "2023/01/01 10:00"}) {
            assertFalse(bad, MyDataTime.valiDateTimeWithLongFormat(bad));
        }
    }

    @Test
    public void birthdayPackingRoundTripsThroughMillis() {
        int packed = MyDataTime.make_Birthday_FFFF_FF_FF_From_Data(2022, 10, 9);
        // Year, month and day take 16, 8 and 8 bits: 2022 = 0x07E6, 10 = 0x0A, 9 = 0x09, with the
        // month kept as written and not zero-based.
        assertEquals(0x07E60A09, packed);
        assertEquals(packed, MyDataTime.make_Birthday_FFFF_FF_FF_From_Millis(
                MyDataTime.make_Millis_From_Birthday_FFFF_FF_FF(packed)));

        // A zone where it is now 15:00 or so: the birthday must still be that day's midnight.
        TimeZone saved = TimeZone.getDefault();
        int hourUtc = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Hours to add to UTC to make local time about 15:00, e.g. UTC hour 20 gives (15 - 20 +
        // 24) % 24 = 19, folded to -5 because it is above 12.
        int offset = (15 - hourUtc + 24) % 24;
        TimeZone.setDefault(new SimpleTimeZone((offset > 12 ? offset - 24 : offset) * 3600000, "PM"));
        try {
            // Expected value is midnight in the zone just set, since GregorianCalendar uses the
            // default zone.
            assertEquals(new GregorianCalendar(2022, Calendar.OCTOBER, 9).getTimeInMillis(),
                    MyDataTime.make_Millis_From_Birthday_FFFF_FF_FF(packed));
        } finally {
            // Restores the default zone so later tests run in their usual zone.
            TimeZone.setDefault(saved);
        }
    }

    @Test
    public void stringsConvertToDatesAndFailuresAreMarked() {
        long ms = MyDataTime.make_Millis_From_StringBirthday_FFFF_FF_FF("2022-10-09");
        assertEquals("2022-10-09", MyDataTime.make_StringBirthday_FFFF_FF_FF_From_Millis(ms));
        // A date string that does not parse yields 0.
        assertEquals(0, MyDataTime.make_Millis_From_StringBirthday_FFFF_FF_FF("09.10.2022"));

        Calendar c = Calendar.getInstance();
        c.setTime(MyDataTime.make_Time_From_StringTime("2022-10-09 1:05"));
        assertEquals(2022, c.get(Calendar.YEAR));
        assertEquals(Calendar.OCTOBER, c.get(Calendar.MONTH));
        assertEquals(9, c.get(Calendar.DAY_OF_MONTH));
        assertEquals(1, c.get(Calendar.HOUR_OF_DAY));
        assertEquals(5, c.get(Calendar.MINUTE));
        // A string with no time part yields null.
        assertNull(MyDataTime.make_Time_From_StringTime("2022-10-09"));
    }
}
