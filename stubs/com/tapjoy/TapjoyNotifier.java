/* Part of the stand-in for the points-and-offers service (see TapjoyConnect). */
package com.tapjoy;

public interface TapjoyNotifier {
	void getUpdatePoints(String currencyName, int pointTotal);

	void getUpdatePointsFailed(String error);
}
