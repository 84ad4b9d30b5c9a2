/*
 * Returns string resource ids for unit labels: imperial units when the default locale's country is
 * the US, metric units for every other country.
 */
package org.galnelia.daneko;

import java.util.Locale;

public class Unit {
	public static int getHeight() {
		// Only the country is compared, so es_US also gets inches.
		if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
			return R.string.inch;
		}
		return R.string.cm;
	}
	public static int getWeight() {
		if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
			return R.string.pound;
		}
		return R.string.kg;
	}
	public static int getVolume() {
		if (Locale.getDefault().getCountry().equals(Locale.US.getCountry())) {
			return R.string.ounce;
		}
		return R.string.ml;
	}
}
