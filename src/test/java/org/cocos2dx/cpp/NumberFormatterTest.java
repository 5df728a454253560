/*
 * Robolectric tests of NumberFormatter's static text helpers. Before each test, start() hands the
 * helper a set-up activity through setLocale. The tests then check locale digit grouping, the Cr
 * and L abbreviations chosen by digit count, and email validation.
 */
package org.cocos2dx.cpp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NumberFormatterTest {

    @Before
    public void start() {
        NumberFormatter.setLocale(Robolectric.buildActivity(AppActivity.class).setup().get());
    }

    @Test
    public void formatNumberGroupsByTheLocale() {
        assertEquals("1,234,567", NumberFormatter.formatNumber("1234567"));
    }

    /**
     * The abbreviation is picked by digit count. 25000000 has 8 digits and gives 2.5Cr, 350000 has
     * 6 and gives 3.5L, and 99999 has only 5, so it is just grouped.
     */
    @Test
    public void lakhOrCroreByDigitCount() {
        assertEquals("2.5Cr", NumberFormatter.getNumInLakhOrCrore("25000000"));
        assertEquals("3.5L", NumberFormatter.getNumInLakhOrCrore("350000"));
        assertEquals("99,999", NumberFormatter.getNumInLakhOrCrore("99999"));
    }

    /**
     * Only numbers of 8 digits or more are abbreviated. 9999999 has 7, so it stays grouped in
     * threes.
     */
    @Test
    public void croreOnlyFromEightDigits() {
        assertEquals("2.5Cr", NumberFormatter.getNumInCrore(25000000L));
        assertEquals("9,999,999", NumberFormatter.getNumInCrore(9999999L));
    }

    @Test
    public void validEmail() {
        assertFalse(NumberFormatter.isValidEmail(""));
        assertFalse(NumberFormatter.isValidEmail("player@"));
        assertTrue(NumberFormatter.isValidEmail("player@example.com"));
    }
}
