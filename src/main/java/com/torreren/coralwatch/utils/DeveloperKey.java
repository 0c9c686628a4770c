package com.torreren.coralwatch.utils;

/**
 * Holds the developer key as a single compile-time constant.
 */
public class DeveloperKey {

	public static final String DEVELOPER_KEY = "YOUR_API_KEY";
}
