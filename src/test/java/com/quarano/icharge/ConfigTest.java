/*
 * Tests the app's config, updateSolar and deleteSolar commands against the ocpp_charge columns,
 * the cached pile JSON in Redis, and the ChangeConfiguration calls the pile receives. The owner id
 * and the site name contain apostrophes, and the tests read them back unchanged.
 */
package com.quarano.icharge;

import static com.quarano.icharge.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.quarano.utils.OCPPEUM;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Pile configuration and solar mode from the app. */
public class ConfigTest {
	private static final String CP = "T-CFG";
	private static final String CHARGE = "{\"chargeId\":\"" + CP + "\",\"userId\":\"o'cfg\",";
	private Client app;

	@BeforeEach
	void setUp() throws Exception {
		start();
		bind(CP, "o'cfg");
		app = app();
	}

	@AfterEach
	void tearDown() throws Exception {
		clean(CP, "o'cfg");
	}

	private Object column(String name) {
		// Reads one ocpp_charge column of the test pile; the column name is spliced into the SQL,
		// so only the fixed names used in these tests go here.
		return jdbc().queryForObject("select " + name + " from ocpp_charge where chargeId = ?", Object.class, CP);
	}

	@Test
	void config() throws Exception {
		assertEquals(OCPPEUM.OCPP_PARAMETER_NO.getResp(null), app.call("{\"cmd\":\"config\",\"chargeId\":\"" + CP + "\"}"));
		// A site name alone needs no pile connection. It is cached in ocpp:charge_pile and stored
		// as an ocpp_site row whose cid becomes the pile's siteId, compared here as a string.
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), app.call(CHARGE + "\"cmd\":\"config\",\"site\":\"Joe's\"}"));
		assertEquals("Joe's", JSON.parseObject((String) hget("charge_pile", CP)).getString("site"));
		Integer site = jdbc().queryForObject("select cid from ocpp_site where name = ? and userId = ?", Integer.class, "Joe's", "o'cfg");
		assertEquals(site.toString(), column("siteId"));
		// A pile setting such as G_MaxCurrent is refused while the pile is offline.
		assertEquals(OCPPEUM.OCPP_OFFLINE.getResp(null), app.call(CHARGE + "\"cmd\":\"config\",\"G_MaxCurrent\":20}"));

		Client pile = pile(CP);
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), app.call(CHARGE + "\"cmd\":\"config\",\"G_MaxCurrent\":20}"));
		JSONArray change = pile.expect("ChangeConfiguration");
		assertEquals("G_MaxCurrent", change.getJSONObject(3).getString("key"));
		// ChangeConfiguration carries the value as a string, and ocpp:send_config maps
		// "T-CFG_<uniqueId>" to the key.
		assertEquals("20", change.getJSONObject(3).getString("value"));
		assertEquals("G_MaxCurrent", hget("send_config", CP + "_" + change.getString(1)));
		assertEquals(20, column("G_MaxCurrent"));
		assertEquals(20, JSON.parseObject((String) hget("charge_pile", CP)).getIntValue("G_MaxCurrent"));
		// A key such as colour, which the pile configuration does not use, is refused as bad data.
		assertEquals(OCPPEUM.OCPP_DATA_ERROR.getResp(null), app.call(CHARGE + "\"cmd\":\"config\",\"colour\":\"red\"}"));
	}

	@Test
	void solarOnAndOff() throws Exception {
		assertEquals(OCPPEUM.OCPP_NO_AUTHOR.getResp(null), app.call("{\"cmd\":\"updateSolar\",\"chargeId\":\"" + CP + "\",\"userId\":\"u-other\"}"));
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), app.call(CHARGE + "\"cmd\":\"updateSolar\"}"));
		assertEquals(1, column("solar"));
		// 16 is the G_MaxCurrent that bind inserts, kept as OldCurrent in both ocpp_charge and
		// ocpp_solar when solar mode starts.
		assertEquals(16, column("OldCurrent"));
		assertEquals(16, jdbc().queryForObject("select oldCurrent from ocpp_solar where chargeId = ?", Integer.class, CP));

		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), app.call(CHARGE + "\"cmd\":\"deleteSolar\"}"));
		assertEquals(0, column("solar"));
		// Turning solar mode off a second time is refused.
		assertEquals(OCPPEUM.OCPP_PARAMETER_NO.getResp(null), app.call(CHARGE + "\"cmd\":\"deleteSolar\"}"));
	}
}
