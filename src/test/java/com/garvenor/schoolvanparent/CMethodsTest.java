/*
 * Unit tests for CMethods helpers: getTimeAgo's wording across each of its ranges, random
 * six-digit codes, email validation and capitalising a word.
 */
package com.garvenor.schoolvanparent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.garvenor.schoolvanparent.helperclasses.CMethods;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMethodsTest {
    /**
     * getTimeAgo takes a timestamp string. This helper turns an age in milliseconds into epoch
     * seconds; for example, ago(90000) passes now minus 90 s.
     */
    private static String ago(long millis) {
        return CMethods.getTimeAgo("" + (System.currentTimeMillis() - millis) / 1000);
    }

    @Test
    public void timeAgoBranches() {
        long minute = 60000, hour = 60 * minute, day = 24 * hour;
        assertEquals("just now", ago(20000));
        assertEquals("a minute ago", ago(90000));
        assertEquals("10 minutes ago", ago(10 * minute + 5000));
        assertEquals("an hour ago", ago(70 * minute));
        assertEquals("5 hours ago", ago(5 * hour + minute));
        assertEquals("yesterday", ago(30 * hour));
        assertEquals("3 days ago", ago(3 * day + hour));
        // The same age given in epoch milliseconds instead of seconds still reads as 3 days ago.
        assertEquals("3 days ago", CMethods.getTimeAgo("" + (System.currentTimeMillis() - 3 * day - hour)));
        assertEquals("", CMethods.getTimeAgo(""));
        // A timestamp one hour ahead of now gives null rather than a phrase.
        assertNull(CMethods.getTimeAgo("" + (System.currentTimeMillis() / 1000 + 3600)));
    }

    @Test
    public void codesAndAddresses() {
        for (int i = 0; i < 50; i++) {
            // Repeated 50 times because the code is random; the pattern also rejects a leading
            // zero.
            assertTrue(CMethods.get6DigitCode().matches("[1-9][0-9]{5}"));
        }
        assertTrue(CMethods.isValidEmail("parent@school.example"));
        assertFalse(CMethods.isValidEmail("parent@"));
        assertFalse(CMethods.isValidEmail(""));
        assertEquals("Aarav", CMethods.capitaliseWord("aarav"));
    }
}
