/*
 * Stand-in for the points-and-offers service: there is no points server here. It keeps one
 * balance in memory that starts at 0 (unpaid) and answers each request at once on the caller's
 * thread. Nothing in it gives points: showOffers earns nothing, and only awardTapPoints adds.
 */
package com.tapjoy;

import android.content.Context;

public class TapjoyConnect {

	public static final String CURRENCY_NAME = "points";

	private static TapjoyConnect instance = null;

	private int balance = 0;
	private TapjoyEarnedPointsNotifier earnedPointsNotifier;

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
		getTapjoyConnectInstance();
	}

	public static synchronized TapjoyConnect getTapjoyConnectInstance() {
		if (instance == null) {
			instance = new TapjoyConnect();
		}
		return instance;
	}

	public void setEarnedPointsNotifier(TapjoyEarnedPointsNotifier notifier) {
		earnedPointsNotifier = notifier;
	}

	public synchronized void getTapPoints(TapjoyNotifier notifier) {
		notifier.getUpdatePoints(CURRENCY_NAME, balance);
	}

	public void spendTapPoints(int amount, TapjoySpendPointsNotifier notifier) {
		int total;
		synchronized (this) {
			if (amount > balance) {
				total = -1;
			} else {
				balance -= amount;
				total = balance;
			}
		}
		if (total < 0) {
			notifier.getSpendPointsResponseFailed("Not enough " + CURRENCY_NAME);
		} else {
			notifier.getSpendPointsResponse(CURRENCY_NAME, total);
		}
	}

	public void awardTapPoints(int amount, TapjoyAwardPointsNotifier notifier) {
		int total;
		synchronized (this) {
			balance += amount;
			total = balance;
		}
		notifier.getAwardPointsResponse(CURRENCY_NAME, total);
		if (earnedPointsNotifier != null) {
			earnedPointsNotifier.earnedTapPoints(amount);
		}
	}

	public void showOffers() {
		System.out.println("TapjoyConnect.showOffers: no offers");
	}
}
