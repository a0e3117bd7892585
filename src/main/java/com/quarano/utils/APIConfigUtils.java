/*
 * Lazily loads /config/ocpp.properties from the classpath as UTF-8 on the first lookup, then
 * serves every later key from that cached Properties; because the method is synchronized,
 * concurrent first callers trigger only one load.
 */
package com.quarano.utils;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class APIConfigUtils {
	
	private static Properties props;
	
	public static synchronized String getPropertyByKey(String key) {
		if (props == null) {
			Properties p = new Properties();
			try (InputStream in = APIConfigUtils.class.getResourceAsStream("/config/ocpp.properties")) {
				p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
			} catch (Exception e) {
				// A missing resource (a null stream) and any read error both surface here; props
				// stays null, so the next call tries the load again.
				throw new IllegalStateException("config/ocpp.properties", e);
			}
			props = p;
		}
		return props.getProperty(key);
	}
}
