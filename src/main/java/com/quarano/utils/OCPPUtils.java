/*
 * Builds Redis key names under a shared prefix, e.g. getPrefixTable("charge_status") gives
 * "ocpp:charge_status".
 */
package com.quarano.utils;

public class OCPPUtils {
	
	private static final String TABLE_PREFIX = "ocpp:";
	
	public static boolean D_CONFIG_PROJECT = false;
	
	/** Redis 表名 */
	public static String getPrefixTable(String name) {
		return TABLE_PREFIX + name;
	}
}
