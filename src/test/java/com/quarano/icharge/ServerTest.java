/*
 * Tests the server end to end. It checks pile registration in ChargeSessionUtil, the replies to
 * BootNotification and StatusNotification, and how the app router answers bad or unknown input. It
 * also checks how the registry handles a second connection for the same pile and a channel that is
 * already closed.
 */
package com.quarano.icharge;

import static com.quarano.icharge.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.pelrolio.constant.ChargeSessionUtil;
import com.quarano.utils.OCPPEUM;

import io.netty.channel.Channel;
import io.netty.channel.embedded.EmbeddedChannel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Start, pile messages, the app's command routing and the channel registry. */
public class ServerTest {
	private static final String CP = "T-SRV";

	@BeforeEach
	void setUp() throws Exception {
		start();
		bind(CP, "u-srv");
	}

	@AfterEach
	void tearDown() throws Exception {
		clean(CP, "u-srv");
	}

	@Test
	void pileIsRegisteredAndDroppedOnClose() throws Exception {
		Client pile = pile(CP);
		assertTrue(ChargeSessionUtil.getWebSocket(CP).isActive());
		pile.close();
		// Removal follows the channel going inactive on the server, so the test polls instead of
		// checking at once.
		waitFor(() -> !ChargeSessionUtil.hasWebSocket(CP));
	}

	@Test
	void bootAndStatusNotifications() throws Exception {
		Client pile = pile(CP);
		JSONArray boot = JSON.parseArray(pile.call("[2,\"b1\",\"BootNotification\",{\"chargePointVendor\":\"Joe's\",\"firmwareVersion\":\"2.1\"}]"));
		assertEquals(3, boot.getIntValue(0));
		assertEquals("b1", boot.getString(1));
		assertEquals("Accepted", boot.getJSONObject(2).getString("status"));
		assertNotNull(boot.getJSONObject(2).getString("currentTime"));
		// The interval is the handler's heartbeat setting, and the boot data is written to the
		// pile's ocpp_charge row.
		assertTrue(boot.getJSONObject(2).getIntValue("interval") > 0);
		assertEquals("2.1", jdbc().queryForObject("select firmwareVersion from ocpp_charge where chargeId = ?", String.class, CP));

		// A StatusNotification is answered with an empty conf, and its status is cached per
		// connector.
		assertEquals("[3,\"s1\",{}]", pile.call("[2,\"s1\",\"StatusNotification\",{\"connectorId\":2,\"errorCode\":\"NoError\",\"status\":\"Charging\"}]"));
		assertEquals("Charging", hget("charge_status", CP + "_2"));
		pile.call("[2,\"s2\",\"StatusNotification\",{\"connectorId\":1,\"errorCode\":\"GroundFailure\",\"info\":\"can't lock\",\"status\":\"Faulted\"}]");
		assertEquals("Faulted", hget("charge_status", CP + "_1"));
		// The errorCode of a Faulted notification lands in charge_error_status.
		assertEquals("GroundFailure", jdbc().queryForObject("select errorCode from charge_error_status where chargeId = ?", String.class, CP));
	}

	@Test
	void appCommandErrors() throws Exception {
		Client app = app();
		// excuteMySql is not a routed command, so it gets CMD_NONE and the pile's row survives.
		assertEquals(OCPPEUM.CMD_NONE.getResp("1"), app.call("{\"cmd\":\"excuteMySql\",\"sql\":\"delete from ocpp_charge\"}"));
		assertEquals(1, jdbc().queryForObject("select count(*) from ocpp_charge where chargeId = ?", Integer.class, CP));
		assertEquals(OCPPEUM.CMD_NONE.getResp("1"), app.call("{\"userId\":\"u-srv\"}"));
		assertEquals(OCPPEUM.OCPP_DATA_ERROR.getResp("1"), app.call("not json"));
		pile(CP);
		// getInteger on "x" throws inside appCmd, and appMessage turns that into OCPP_FAIL.
		assertEquals(OCPPEUM.OCPP_FAIL.getResp("1"), app.call("{\"cmd\":\"startTrasactionCmd\",\"chargeId\":\"" + CP + "\",\"cValue\":\"x\"}"));
	}

	@Test
	void sessionRegistry() throws Exception {
		Client first = pile(CP);
		Channel channel = ChargeSessionUtil.getWebSocket(CP);
		// A second pile connection with the same chargeId leaves the first one registered, so a
		// send reaches only the first client.
		Client second = new Client("/ocpp/" + CP);
		assertTrue(ChargeSessionUtil.send(CP, "hello"));
		assertEquals("hello", first.next());
		assertTrue(second.idle());
		assertSame(channel, ChargeSessionUtil.getWebSocket(CP));
		second.close();
		first.close();
		waitFor(() -> !ChargeSessionUtil.hasWebSocket(CP));
		assertFalse(ChargeSessionUtil.send(CP, "gone"));

		// With a channel that is already closed, send still returns true and the registry drops
		// the entry.
		EmbeddedChannel closed = new EmbeddedChannel();
		closed.close();
		ChargeSessionUtil.addWebSocket(CP, closed);
		assertTrue(ChargeSessionUtil.send(CP, "x"));
		assertFalse(ChargeSessionUtil.hasWebSocket(CP));
	}
}
