/*
 * Checks DateUtility's conversions between UTC strings, milliseconds and local times, and its
 * day-of-month shift, using fixed dates.
 */
package com.gallavio.ox.items.manager;

import static org.junit.Assert.assertEquals;

import com.gallavio.common.pim.common.ConversionException;

import org.junit.Test;

public class DateUtilityTest {

    @Test
    public void convertsDatesAndOffsets() throws Exception {
        long summer = DateUtility.utc2long("20040709T063000Z");
        assertEquals("20040709T063000Z", DateUtility.long2utc(summer));
        assertEquals(DateUtility.utc2long("20040709T000000Z"), DateUtility.utc2long("2004-07-09"));
        // 08:30 in Berlin in July (UTC+2) is 06:30 UTC.
        assertEquals(summer, DateUtility.localtime2long("20040709T083000", "Europe/Berlin"));

        // Berlin is two hours ahead in summer and one in winter.
        assertEquals(summer + 7200000, DateUtility.applyOffsetC2S(summer, "Europe/Berlin"));
        long winter = DateUtility.utc2long("20041104T063000Z");
        assertEquals(winter - 3600000, DateUtility.applyOffsetS2C(winter, "Europe/Berlin"));
    }

    @Test
    public void dayOfMonthPatchGivesTheLocalDay() throws Exception {
        // Midnight UTC on 8 October is 20:00 on 7 October in New York (UTC-4), so day 8 becomes 7.
        assertEquals(7, DateUtility.applyDayOfMonthPatch(8, "America/New_York", "20041008T000000Z"));
        // Across the end of a month, backwards and forwards.
        assertEquals(31, DateUtility.applyDayOfMonthPatch(1, "America/New_York", "20040801T020000Z"));
        assertEquals(1, DateUtility.applyDayOfMonthPatch(31, "Europe/Berlin", "20040731T230000Z"));
    }

    @Test(expected = ConversionException.class)
    public void malformedDateIsRefused() throws Exception {
        // The dashed form at the first test is accepted only with two-digit month and day.
        DateUtility.utc2long("2004-7-9");
    }
}
