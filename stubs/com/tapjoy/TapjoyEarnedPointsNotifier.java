/* Part of the stand-in for the points-and-offers service (see TapjoyConnect). */
package com.tapjoy;

public interface TapjoyEarnedPointsNotifier {
	void earnedTapPoints(int amount);
}
