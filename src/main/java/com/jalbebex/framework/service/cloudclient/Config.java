package com.jalbebex.framework.service.cloudclient;

public class Config {

	private static String API_SERVER_URL = "https://api.service.example";

	/**
	 * Format string with two %s slots, filled in order with the IP and then the plan id.
	 */
	private static String EXCHANGE_CURRENCY_SERVER_URL = "https://currency.service.example/currency/plans/recurly/ip/%s/planid/%s";

	/**
	 * Get API Server Url
	 * 
	 * @return {@link String}
	 */
	public static String getApiServerUrl() {
		// Every cloud request is built on this base URL. The "loop.api_server_url" system
		// property points a run on this machine at the stand-in server instead.
		return System.getProperty("loop.api_server_url", API_SERVER_URL);
	}

}
