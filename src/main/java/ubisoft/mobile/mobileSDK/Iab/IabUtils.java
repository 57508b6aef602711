package ubisoft.mobile.mobileSDK.Iab;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IabUtils {

	/** The number in a formatted price, with a point or a comma before its decimals. */
	private static final Pattern NUMBER = Pattern.compile("\\d+([.,]\\d+)?");

	/** "$0.99" gives 0.99 and "1,99 €" gives 1.99; 0 when there is no number. */
	public static float findPrice(String formattedPrice) {
		Matcher m = NUMBER.matcher(formattedPrice);
		return m.find() ? Float.parseFloat(m.group().replace(',', '.')) : 0;
	}

	/** What is left around the number: "$0.99" gives "$" and "1,99 €" gives "€". */
	public static String findCurrency(String formattedPrice) {
		return NUMBER.matcher(formattedPrice).replaceFirst("").trim();
	}
}
