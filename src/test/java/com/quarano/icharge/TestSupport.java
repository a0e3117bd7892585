/*
 * Shared fixture for the integration tests. start boots the real server once through App.main and
 * opens its own Spring context for database and Redis access. bind and clean create and remove a
 * pile's rows, relations and Redis entries. Client is a java.net.http WebSocket client that queues
 * each complete text message, so tests read replies in arrival order. Tests must call start before
 * the other helpers, because jdbc and redis read the context it sets.
 */
package com.quarano.icharge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.pelrolio.constant.ChargeSessionUtil;
import com.quarano.utils.APIConfigUtils;
import com.quarano.utils.OCPPUtils;

import io.netty.channel.Channel;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.jdbc.core.JdbcTemplate;

/** The server started by App.main once, beans from the same spring.xml, and WebSocket clients. */
public class TestSupport {
	private static ClassPathXmlApplicationContext ctx;

	/**
	 * The null check runs under the lock, so the server starts and the context opens at most once
	 * per JVM, whichever test class runs first.
	 */
	public static synchronized ClassPathXmlApplicationContext start() throws Exception {
		if (ctx == null) {
			App.main(new String[0]);
			ctx = new ClassPathXmlApplicationContext("classpath:config/spring.xml");
		}
		return ctx;
	}

	public static JdbcTemplate jdbc() {
		return ctx.getBean(JdbcTemplate.class);
	}

	public static StringRedisTemplate redis() {
		return ctx.getBean(StringRedisTemplate.class);
	}

	public static Object hget(String table, String field) {
		return redis().opsForHash().get(OCPPUtils.getPrefixTable(table), field);
	}

	/** The larger program's pile binding: ocpp_charge row, owner relation, charge_pile_users entry. */
	public static void bind(String chargeId, String userId) throws InterruptedException {
		// Cleaning first removes anything left over from an earlier interrupted run before the
		// inserts.
		clean(chargeId, userId);
		// G_MaxCurrent 16 is the current the solar tests expect to find kept as OldCurrent.
		jdbc().update("insert into ocpp_charge (chargeId, userId, G_MaxCurrent) values (?, ?, 16)", chargeId, userId);
		jdbc().update("insert into user_charge_relate (userId, chargeId, type) values (?, ?, 0)", userId, chargeId);
		redis().opsForHash().put(OCPPUtils.getPrefixTable("charge_pile_users"), chargeId + "_" + userId, "0");
	}

	public static void clean(String chargeId, String userId) throws InterruptedException {
		Channel channel = ChargeSessionUtil.getWebSocket(chargeId);
		if (channel != null) {
			// Waits until the close has reached the registry, so the next pile() call does not
			// find the old channel.
			channel.close();
			waitFor(() -> !ChargeSessionUtil.hasWebSocket(chargeId));
		}
		for (String table : new String[] { "ReserveNow", "user_charge_relate", "ocpp_charge", "ocpp_solar", "charge_error_status" }) {
			jdbc().update("delete from " + table + " where chargeId = ?", chargeId);
		}
		// Sites are keyed by owner, not by pile.
		jdbc().update("delete from ocpp_site where userId = ?", userId);
		for (String table : new String[] { "charge_pile", "charge_pile_users", "charge_status", "charge_charging_order",
				"cmd_send", "send_config", "send_config_data", "getConfig_request" }) {
			String key = OCPPUtils.getPrefixTable(table);
			redis().<String, String>opsForHash().entries(key).forEach((field, value) -> {
				// Matches fields that begin with the chargeId, such as "T-CMD_1", and values equal
				// to it. The second test covers ocpp:getConfig_request, where the field is a
				// uniqueId and the value is the pile.
				if (field.startsWith(chargeId) || value.equals(chargeId)) {
					redis().opsForHash().delete(key, field);
				}
			});
		}
		// KEYS with a pattern such as "ocpp:cmd_pending:T-CMD_*" clears the 60 s duplicate guards,
		// so a msgId reused in the next test is not held back.
		redis().delete(redis().keys(OCPPUtils.getPrefixTable("cmd_pending:" + chargeId + "_*")));
	}

	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 100 polls 50 ms apart, about five seconds, then one last check whose failure ends
		// the test.
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(condition.getAsBoolean());
	}

	public static void assertCode(Enum<?> expected, String reply) {
		// Assumes that a reply's code equals the position of the enum constant.
		assertEquals(expected.ordinal(), JSON.parseObject(reply).getIntValue("code"), reply);
	}

	public static Client pile(String chargeId) throws Exception {
		Client pile = new Client("/ocpp/" + chargeId);
		// Registration happens on the server's handshake event after the client connects, hence
		// the wait.
		waitFor(() -> ChargeSessionUtil.getWebSocket(chargeId) != null);
		return pile;
	}

	public static Client app() {
		return new Client("/app");
	}

	public static class Client implements WebSocket.Listener {
		private final BlockingQueue<String> frames = new LinkedBlockingQueue<>();
		private final StringBuilder buf = new StringBuilder();
		private final WebSocket ws;

		Client(String path) {
			// Requests the ocpp1.6 subprotocol the server offers, on server.port from the same
			// properties file, and blocks until the handshake completes.
			ws = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("ocpp1.6")
					.buildAsync(URI.create("ws://localhost:" + APIConfigUtils.getPropertyByKey("server.port") + path), this).join();
		}

		@Override
		public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last) {
			// A message may arrive in parts. The parts collect in buf until last is true, and then
			// the whole text is queued. Returning null lets the API reuse data at once, which is
			// why it is appended to buf first.
			buf.append(data);
			if (last) {
				frames.add(buf.toString());
				buf.setLength(0);
			}
			// The listener receives only as many messages as it requests, so each call asks for
			// the next one.
			w.request(1);
			return null;
		}

		/**
		 * Synchronized because a Java WebSocket allows only one outstanding sendText at a time;
		 * join waits for that send to finish.
		 */
		public synchronized void send(String text) {
			ws.sendText(text, true).join();
		}

		public String next() throws InterruptedException {
			// Waits up to five seconds and fails the test if nothing arrives.
			String frame = frames.poll(5, TimeUnit.SECONDS);
			assertNotNull(frame, "no frame");
			return frame;
		}

		public boolean idle() throws InterruptedException {
			// True when no frame arrives within 300 ms.
			return frames.poll(300, TimeUnit.MILLISECONDS) == null;
		}

		public String call(String json) throws InterruptedException {
			// Takes the next queued frame as the reply, so an unread frame left from earlier would
			// be returned instead.
			send(json);
			return next();
		}

		/** The next OCPP CALL of this action, passing over other frames. */
		public JSONArray expect(String action) throws InterruptedException {
			JSONArray call = JSON.parseArray(next());
			// Frames passed over are dropped from the queue.
			while (call.getIntValue(0) != 2 || !action.equals(call.getString(2))) {
				call = JSON.parseArray(next());
			}
			return call;
		}

		public void close() {
			// Sends close code 1000 and waits for the send to complete, not for the server to
			// close.
			ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
		}
	}
}
