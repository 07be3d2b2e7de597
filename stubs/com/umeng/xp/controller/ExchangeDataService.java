/*
 * Stand-in for the app-recommendation service's data source: there is no recommendation server
 * here, so it holds no apps.
 */
package com.umeng.xp.controller;

public class ExchangeDataService {
}
