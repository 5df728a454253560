/*
 * Formats numbers for display, either as plain grouped integers in a shared locale or as short
 * lakh/crore forms with L and Cr suffixes. setLocale fills the static locale from the context's
 * configuration, and getLocale falls back to Locale.US when setLocale was never called. The
 * lakh/crore methods choose a form by counting decimal digits. The class also holds an
 * email-format check.
 */
package org.cocos2dx.cpp;

import android.content.Context;
import android.text.TextUtils;
import android.util.Patterns;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class NumberFormatter {
	public static final String RUPEE_SYMBOL = "\u20B9";
	/**
	 * Shared by every grouped-format call. It stays null until setLocale or the first getLocale
	 * runs.
	 */
	private static Locale locale;
	public static String formatNumber(String amount){
		// Long.valueOf throws NumberFormatException for a non-integer string such as "12.5".
		long amt = Long.valueOf(amount);
		return getFormattedNumberWithCurrency(amt);
	}

	public static void setLocale(Context context){
		locale = context.getResources().getConfiguration().locale;
		if(locale == null){
			locale = Locale.US;
		}
	}

	private static Locale getLocale(){
		if(locale == null){
			locale = Locale.US;
		}
		return locale;
	}

	public final static boolean isValidEmail(CharSequence target) {
		if (TextUtils.isEmpty(target)) {
			return false;
		} else {
			return Patterns.EMAIL_ADDRESS.matcher(target).matches();
		}
	}

	public static String getNumInLakhOrCrore(String number)
	{
		long value = Long.valueOf(number);
		String str = "";
		int integerPartSize = countDigits(value);

		NumberFormat nf1 = NumberFormat.getInstance();
		nf1.setMaximumFractionDigits(2);
		// Example: "12345678" has 8 digits, so 12345678 / 10^7 = 1.2345678, which prints as
		// "1.23Cr". "250000" has 6 digits and gives "2.5L". The Cr and L forms use the JVM default
		// locale rather than the shared one.
		if(integerPartSize > 7) // Crore
		{
			str += nf1.format(value * 1.0f / 10000000.0f) + "Cr";
			return ""+str;
		}
		else if(integerPartSize > 5)
		{ // Lakh
			str += nf1.format(value * 1.0f / 100000.0f) + "L";
			return ""+str;
		}

		// Five digits or fewer are grouped in the shared locale, e.g. 99999 becomes "99,999" in
		// US. Zero and negatives count 0 digits and also land here.
		NumberFormat nf = NumberFormat.getNumberInstance(getLocale());
		nf.setMaximumFractionDigits(0);

		str += nf.format(value);

		return ""+str;
	}

	/**
	 * Same as getNumInLakhOrCrore without the lakh step, so 250000 comes out grouped, e.g.
	 * "250,000" in US.
	 */
	public static String getNumInCrore(long value)
	{
		String str = "";
		int integerPartSize = countDigits(value);

		NumberFormat nf1 = NumberFormat.getInstance();
		nf1.setMaximumFractionDigits(2);
		if(integerPartSize > 7) // Crore
		{
			str += nf1.format(value * 1.0f / 10000000.0f) + "Cr";
			return ""+str;
		}

		NumberFormat nf = NumberFormat.getNumberInstance(getLocale());
		nf.setMaximumFractionDigits(0);

		str += nf.format(value);

		return ""+str;
	}

	public static String getFormattedNumberWithCurrency(long value){
		try{
			String str = "" ;
			// Throws for locales without a currency, falling back to the plain value
			Currency.getInstance(getLocale());
			NumberFormat nf = NumberFormat.getNumberInstance(getLocale());
			// With no fraction digits on a long, only grouping separators are added, e.g. 1234567
			// becomes "1,234,567" in the US locale.
			nf.setMaximumFractionDigits(0);
		    str += nf.format(value);
		    return ""+str;	
		}catch(Exception e){
			e.printStackTrace();
		}
		return ""+value;
	}

	/**
	 * Counts base-10 digits by repeated division by 10. Returns 0 for 0 and for any negative
	 * number, since the loop never runs.
	 */
	private static int countDigits(long aNumber)
	{
		int count = 0;
		long value = aNumber;

		while(value > 0)
		{
			count++;
			value /= 10;
		}
		return count;
	}
}
