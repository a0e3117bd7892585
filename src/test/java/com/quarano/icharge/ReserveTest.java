/*
 * Tests reservations made through the app while a pile client is connected. Each reservation
 * should reach the pile as a ReserveNow call and be stored as a ReserveNow row keyed by
 * reservationId. Times use the same pattern the handler uses for currentTime, relative to the
 * test's clock, and end times are compared only to the minute.
 */
package com.quarano.icharge;

import static com.quarano.icharge.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.quarano.utils.OCPPEUM;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Reservations from the app: reserveNow, updateReserve and selectReserveList. */
public class ReserveTest {
	private static final String CP = "T-RSV";
	/**
	 * Prefix for app commands on connector 1 of the test pile, left open for cmd and further
	 * fields.
	 */
	private static final String CHARGE = "{\"chargeId\":\"" + CP + "\",\"userId\":\"o'rsv\",\"connectorId\":1,";
	private Client app;
	private Client pile;

	@BeforeEach
	void setUp() throws Exception {
		start();
		bind(CP, "o'rsv");
		app = app();
		pile = pile(CP);
		// The pile is configured before each test, as in remoteStart, where a pile is refused
		// until config has been sent.
		app.call("{\"chargeId\":\"" + CP + "\",\"userId\":\"o'rsv\",\"cmd\":\"config\"}");
	}

	@AfterEach
	void tearDown() throws Exception {
		clean(CP, "o'rsv");
	}

	private static String at(int minutes) {
		// For example, at(60) is one hour from now; the long factor keeps large minute counts from
		// overflowing int.
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(System.currentTimeMillis() + minutes * 60000L));
	}

	private static String today(String time) {
		// The date part of now followed by the given clock time, for loop reservations that fall
		// on today.
		return new SimpleDateFormat("yyyy-MM-dd'T'").format(new Date()) + time;
	}

	private Map<String, Object> row(int reservationId) {
		return jdbc().queryForMap("select * from ReserveNow where reservationId = ?", reservationId);
	}

	/** Reserves through the app and returns the new reservationId. */
	private int reserve(String fields) throws Exception {
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), app.call(CHARGE + "\"cmd\":\"reserveNow\"," + fields + "}"));
		// expect passes over frames such as CancelReservation until the ReserveNow call arrives.
		return pile.expect("ReserveNow").getJSONObject(3).getIntValue("reservationId");
	}

	private String update(String fields) throws Exception {
		return app.call(CHARGE + "\"cmd\":\"updateReserve\"," + fields + "}");
	}

	@Test
	void reserveNow() throws Exception {
		String other = "{\"chargeId\":\"" + CP + "\",\"userId\":\"u-other\",\"cmd\":\"reserveNow\",\"expiryDate\":\"" + at(60) + "\"}";
		// Only the pile's owner may reserve.
		assertEquals(OCPPEUM.OCPP_NO_OWNER.getResp(null), app.call(other));

		String plainAt = at(60);
		int plain = reserve("\"expiryDate\":\"" + plainAt + "\"");
		assertEquals("Accepted", row(plain).get("status"));
		// Without a cKey, endDate equals the expiryDate itself.
		assertEquals(plainAt, row(plain).get("endDate"));

		String timedAt = at(120);
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null),
				app.call(CHARGE + "\"cmd\":\"reserveNow\",\"expiryDate\":\"" + timedAt + "\",\"cKey\":\"G_SetTime\",\"cValue\":\"60\"}"));
		// A new reservation on the same connector first cancels the earlier one on the pile and
		// marks its row expiry, then sends its own ReserveNow.
		assertEquals(plain, pile.expect("CancelReservation").getJSONObject(3).getIntValue("reservationId"));
		int timed = pile.expect("ReserveNow").getJSONObject(3).getIntValue("reservationId");
		assertEquals("expiry", row(plain).get("status"));
		// G_SetTime 60 on an expiry 120 minutes ahead gives an endDate 180 minutes ahead;
		// substring(0,16) keeps yyyy-MM-ddTHH:mm.
		assertEquals(at(180).substring(0, 16), ((String) row(timed).get("endDate")).substring(0, 16));
		// A 30-minute slot starting at +150 ends at +180, inside the +120 to +180 reservation, and
		// is refused. The next one, from +30 to +90, is accepted.
		assertEquals(OCPPEUM.OCPP_REPEAT_TIME.getResp(null),
				app.call(CHARGE + "\"cmd\":\"reserveNow\",\"expiryDate\":\"" + at(150) + "\",\"cKey\":\"G_SetTime\",\"cValue\":\"30\"}"));
		reserve("\"expiryDate\":\"" + at(30) + "\",\"cKey\":\"G_SetTime\",\"cValue\":\"60\"");

		int loop = reserve("\"loopType\":0,\"loopValue\":\"08:30\"");
		// A loop reservation with loopValue 08:30 takes today at 08:30 as its expiryDate.
		assertTrue(((String) row(loop).get("expiryDate")).startsWith(today("08:30")));
		// toString lets the check hold whether the driver returns the column as a number or as
		// text.
		assertEquals("0", row(loop).get("loopType").toString());
	}

	@Test
	void updateReserve() throws Exception {
		int plain = reserve("\"expiryDate\":\"" + at(60) + "\"");
		// Refusals in order: a non-numeric cValue, a missing reservationId, then an expiry only
		// two minutes ahead, which gets OCPP_ERROR_TIME.
		assertEquals(OCPPEUM.OCPP_DATA_ERROR.getResp(null), update("\"reservationId\":" + plain + ",\"cValue\":\"x\""));
		assertEquals(OCPPEUM.OCPP_LACK_RESERVERID.getResp(null), update("\"expiryDate\":\"" + at(90) + "\""));
		assertEquals(OCPPEUM.OCPP_ERROR_TIME.getResp(null), update("\"reservationId\":" + plain + ",\"expiryDate\":\"" + at(2) + "\""));
		String later = at(90);
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update("\"reservationId\":" + plain + ",\"expiryDate\":\"" + later + "\""));
		// An accepted update sends ReserveNow again with the same reservationId and the new
		// expiry.
		JSONObject resent = pile.expect("ReserveNow").getJSONObject(3);
		assertEquals(later, resent.getString("expiryDate"));
		assertEquals(plain, resent.getIntValue("reservationId"));
		assertEquals(later, row(plain).get("expiryDate"));
		assertEquals("Accepted", row(plain).get("status"));
		// When the update names only the reservation, a past expiryDate in the row is moved to
		// today at the same clock time.
		jdbc().update("update ReserveNow set expiryDate = '2025-01-05T07:00:00.000Z' where reservationId = ?", plain);
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update("\"reservationId\":" + plain));
		assertEquals(today("07:00:00.000Z"), row(plain).get("expiryDate"));

		String timedAt = at(200);
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null),
				update("\"reservationId\":" + plain + ",\"cKey\":\"G_SetTime\",\"cValue\":30,\"expiryDate\":\"" + timedAt + "\""));
		assertEquals("G_SetTime", row(plain).get("cKey"));
		// Switching to G_SetTime 30 with an expiry at +200 gives an endDate at +230.
		assertEquals(at(230).substring(0, 16), ((String) row(plain).get("endDate")).substring(0, 16));

		// In these tests, ctype 1 applies the loop fields, ctype 2 marks the reservation expiry,
		// and ctype 3 deletes its row.
		String loop = "\"reservationId\":" + plain + ",\"loopType\":1,\"loopValue\":\"07:15\",\"cKey\":\"G_SetTime\",\"cValue\":30,\"ctype\":";
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update(loop + "1"));
		assertTrue(((String) row(plain).get("expiryDate")).startsWith(today("07:15")));
		// A loop at 07:15 with 30 minutes ends at 07:45 today.
		assertTrue(((String) row(plain).get("endDate")).startsWith(today("07:45")));
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update("\"reservationId\":" + plain + ",\"loopType\":1,\"ctype\":2"));
		assertEquals("expiry", row(plain).get("status"));
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update(loop + "3"));
		assertEquals(0, jdbc().queryForList("select * from ReserveNow where chargeId = ?", CP).size());
	}

	@Test
	void cancelAndDelete() throws Exception {
		int first = reserve("\"expiryDate\":\"" + at(60) + "\"");
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update("\"reservationId\":" + first + ",\"ctype\":2"));
		assertEquals("expiry", row(first).get("status"));
		int second = reserve("\"expiryDate\":\"" + at(70) + "\"");
		// Without a reservationId, ctype 2 cancels the pile's current reservation, here the second
		// one.
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update("\"ctype\":2"));
		assertEquals("expiry", row(second).get("status"));

		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update("\"reservationId\":" + first + ",\"ctype\":3"));
		assertEquals(1, jdbc().queryForList("select * from ReserveNow where chargeId = ?", CP).size());
		// Cancelling a deleted reservation fails; deleting without an id removes the remaining
		// row.
		assertEquals(OCPPEUM.OCPP_FAIL.getResp(null), update("\"reservationId\":" + first + ",\"ctype\":2"));
		assertEquals(OCPPEUM.OCPP_SUCCESS.getResp(null), update("\"ctype\":3"));
		assertEquals(0, jdbc().queryForList("select * from ReserveNow where chargeId = ?", CP).size());
	}

	@Test
	void reserveList() throws Exception {
		int plain = reserve("\"expiryDate\":\"" + at(60) + "\"");
		int timed = reserve("\"expiryDate\":\"" + at(120) + "\",\"cKey\":\"G_SetTime\",\"cValue\":\"30\"");
		JSONObject all = JSON.parseObject(app.call(CHARGE + "\"cmd\":\"selectReserveList\"}"));
		assertEquals(1, all.getIntValue("type"));
		JSONArray rows = all.getJSONArray("data");
		assertEquals(2, rows.size());
		// The full list puts the later, timed reservation first; cKey "0" narrows it to the
		// reservation without a cKey.
		assertEquals(timed, rows.getJSONObject(0).getIntValue("reservationId"));
		JSONArray plainRows = JSON.parseObject(app.call(CHARGE + "\"cmd\":\"selectReserveList\",\"cKey\":\"0\"}")).getJSONArray("data");
		assertEquals(1, plainRows.size());
		assertEquals(plain, plainRows.getJSONObject(0).getIntValue("reservationId"));
	}
}
