package com.torreren.coralwatch.utils;

import java.text.DecimalFormat;

public class Local {

	/**
	 * Convert celsius to fahrenheit
	 */
	public static String celsiusToFrenheit(double cel) {
		// "###.#" rounds to one decimal and drops a trailing zero: 25 gives "77".
		DecimalFormat decifor = new DecimalFormat("###.#");
		return decifor.format((cel * 9) / 5 + 32);

	}

	/**
	 * Convert fahrenheit to celsius
	 */
	public static String ferenheitToCelcius(double fren) {
		DecimalFormat decifor = new DecimalFormat("###.#");
		return decifor.format((fren - 32.0) * (5.0 / 9.0));

	}

	/**
	 * Convert meter to feet
	 */
	public static String meterTofeet(double meter) {

		DecimalFormat decifor = new DecimalFormat("###.#");
		// One foot is 0.3048 m, so 10 m gives "32.8".
		return decifor.format((meter / 0.3048));

	}

	/**
	 * Convert feet to meter
	 */
	public static String feetToMeter(double feet) {

		DecimalFormat decifor = new DecimalFormat("###.#");
		return decifor.format((feet * 0.3048));

	}
}
