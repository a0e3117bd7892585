/*
 * Integration tests that drive the running server through real WebSocket clients. An app client
 * sends JSON commands, and a pile client under /ocpp/<id> receives the OCPP calls they produce.
 * Each test binds the pile to its owner first and cleans both up afterwards. Replies are checked
 * against OCPPEUM texts, along with the Redis hashes the commands leave behind.
 */
package com.quarano.icharge;

import static com.quarano.icharge.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quarano.utils.OCPPEUM;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Remote start and stop, quota, command records and reading the pile's configuration, from the app. */
public class ChargeCommandTest {
	private static final String CP = "T-CMD";
	/**
	 * Shared JSON prefix, left open so each test can append cmd and its own fields and then close
	 * the object.
	 */
	private static final String CHARGE = "{\"chargeId\":\"" + CP + "\",\"userId\":\"u-cmd\",";
	private Client app;

	@BeforeEach
	void setUp() throws Exception {
		start();
		bind(CP, "u-cmd");
		app = app();
	}

	@AfterEach
	void tearDown() throws Exception {
		clean(CP, "u-cmd");
	}

	@Test
	void remoteStart() throws Exception {
		String start = CHARGE + "\"cmd\":\"startTrasactionCmd\",\"connectorId\":0,\"type\":\"app\",\"cKey\":\"G_SetEnergy\",\"cValue\":10}";
		// Walks the refusal cases in order: no pile connection, then a connected pile that has not
		// been configured, then connector 1 reported as Charging. Only after the connector turns
		// Available is the command sent.
		assertEquals(OCPPEUM.OCPP_OFFLINE.getResp(null), app.call(start));
		Client pile = pile(CP);
		assertEquals(OCPPEUM.OCPP_PILE_NO.getResp(null), app.call(start));
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp("1"), app.call(CHARGE + "\"cmd\":\"config\"}"));
		pile.call("[2,\"s1\",\"StatusNotification\",{\"connectorId\":1,\"errorCode\":\"NoError\",\"status\":\"Charging\"}]");
		assertEquals(OCPPEUM.OCPP_IS_CHARGING.getResp(null), app.call(start));
		pile.call("[2,\"s2\",\"StatusNotification\",{\"connectorId\":1,\"errorCode\":\"NoError\",\"status\":\"Available\"}]");

		assertEquals(OCPPEUM.OCPP_CMD_SEND_SUCCESS.getResp(null), app.call(start));
		// The request uses connectorId 0, yet the pile is asked to start connector 1 with the
		// chargeId as idTag. The quota 10 is kept in ocpp:charge_charging_order under "T-CMD_1".
		JSONObject req = pile.expect("RemoteStartTransaction").getJSONObject(3);
		assertEquals(1, req.getIntValue("connectorId"));
		assertEquals(CP, req.getString("idTag"));
		assertEquals(10, JSON.parseObject((String) hget("charge_charging_order", CP + "_1")).getIntValue("cValue"));
	}

	@Test
	void quotaStopAndCommandRecord() throws Exception {
		Client pile = pile(CP);
		app.call(CHARGE + "\"cmd\":\"config\"}");
		String quota = CHARGE + "\"cmd\":\"transactionBySome\",\"connectorId\":1,\"cKey\":\"G_SetEnergy\",\"cValue\":";
		// A non-numeric quota is refused before anything reaches the pile; "20" is forwarded as a
		// DataTransfer whose messageId is the cKey.
		assertEquals(OCPPEUM.OCPP_DATA_ERROR.getResp(null), app.call(quota + "\"ten\"}"));
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), app.call(quota + "\"20\"}"));
		JSONObject data = pile.expect("DataTransfer").getJSONObject(3);
		assertEquals("G_SetEnergy", data.getString("messageId"));
		assertEquals("20", data.getString("data"));

		assertEquals(OCPPEUM.OCPP_CMD_SEND_SUCCESS.getResp(null), app.call(CHARGE + "\"cmd\":\"stopTrasactionCmd\",\"transactionId\":7}"));
		JSONArray stop = pile.expect("RemoteStopTransaction");
		assertEquals(7, stop.getJSONObject(3).getIntValue("transactionId"));
		// The command record is looked up by the chargeId and the OCPP uniqueId of the
		// RemoteStopTransaction call, joined by an underscore.
		String record = app.call("{\"cmd\":\"cmdRespose\",\"cmdId\":\"" + CP + "_" + stop.getString(1) + "\"}");
		assertTrue(record.startsWith("{\"code\":0,"), record);
		assertTrue(record.contains("\"type\":\"stopTransaction\""), record);
		assertEquals(OCPPEUM.CMD_NONE.getResp(null), app.call("{\"cmd\":\"cmdRespose\",\"cmdId\":\"" + CP + "_none\"}"));
	}

	@Test
	void readConfiguration() throws Exception {
		// Without a chargeId the request is refused outright; with a chargeId but no pile
		// connected, the reply reports the pile offline.
		assertEquals(OCPPEUM.OCPP_PARAMETER_NO.getResp(null), app.call("{\"cmd\":\"updateChargeConfig\"}"));
		String read = CHARGE + "\"cmd\":\"updateChargeConfig\"}";
		assertEquals(OCPPEUM.OCPP_OFFLINE.getResp(null), app.call(read));
		Client pile = pile(CP);
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), app.call(read));
		// The uniqueId of the GetConfiguration call is recorded in ocpp:getConfig_request,
		// pointing back to the pile.
		assertEquals(CP, hget("getConfig_request", pile.expect("GetConfiguration").getString(1)));
	}
}
