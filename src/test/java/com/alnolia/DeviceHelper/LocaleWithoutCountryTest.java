/*
 * Checks the fallbacks when the locale is English with no country and no network country is set.
 * The currency falls back to US dollars, short numbers use millions and billions, and
 * NumberFormatter gives the bare number.
 */
package com.alnolia.DeviceHelper;

import static org.junit.Assert.assertEquals;

import org.cocos2dx.cpp.AppActivity;
import org.cocos2dx.cpp.NumberFormatter;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A device set to a language alone, on no mobile network: its locale names no currency.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "en")
public class LocaleWithoutCountryTest {
    private AppActivity activity;

    @Before
    public void start() {
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
    }

    @Test
    public void currencyFallsBackToDollarsAndNumbersInShortToMillionsAndBillions() {
        assertEquals("$", Helper.getCurrencySymbol());
        assertEquals("USD", Helper.getCurrencyCode());
        // 1,500,000,000 / 1,000,000,000 gives 1.5b, and 2,345,678 / 1,000,000 gives 2.35m to two
        // decimals. Exactly 1,000,000 stays comma-grouped, so m applies only above a million.
        assertEquals("1.5b", Helper.getNumberInShort("1500000000"));
        assertEquals("2.35m", Helper.getNumberInShort("2345678"));
        assertEquals("1,000,000", Helper.getNumberInShort("1000000"));
    }

    @Test
    public void formatNumberGivesThePlainNumberWithoutACurrency() {
        NumberFormatter.setLocale(activity);
        assertEquals("1234567", NumberFormatter.formatNumber("1234567"));
    }
}
