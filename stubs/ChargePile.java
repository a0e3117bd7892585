/*
 * Stand-in for a charging pile (a device, not part of this server): run as
 *   java stubs/ChargePile.java ws://localhost:8090/ocpp/<chargeId>
 * It connects with subprotocol ocpp1.6, sends a BootNotification and a StatusNotification
 * (Available), prints every frame it receives and answers each CALL with [3, id, {"status":"Accepted"}].
 */
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CountDownLatch;

public class ChargePile {
	private static final CountDownLatch closed = new CountDownLatch(1);

	private static synchronized void send(WebSocket ws, String text) {
		System.out.println(">> " + text);
		ws.sendText(text, true).join();
	}

	public static void main(String[] args) throws Exception {
		WebSocket.Listener listener = new WebSocket.Listener() {
			private final StringBuilder buf = new StringBuilder();

			@Override
			public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
				buf.append(data);
				if (last) {
					String text = buf.toString();
					buf.setLength(0);
					System.out.println("<< " + text);
					if (text.startsWith("[2,")) {
						send(ws, "[3," + text.split(",")[1] + ",{\"status\":\"Accepted\"}]");
					}
				}
				ws.request(1);
				return null;
			}

			@Override
			public CompletionStage<?> onClose(WebSocket ws, int code, String reason) {
				closed.countDown();
				return null;
			}

			@Override
			public void onError(WebSocket ws, Throwable error) {
				error.printStackTrace();
				closed.countDown();
			}
		};
		WebSocket ws = HttpClient.newHttpClient().newWebSocketBuilder().subprotocols("ocpp1.6")
				.buildAsync(URI.create(args[0]), listener).join();
		send(ws, "[2,\"1\",\"BootNotification\",{\"chargePointVendor\":\"Stub\",\"chargePointModel\":\"ChargePile\",\"firmwareVersion\":\"1.0\"}]");
		send(ws, "[2,\"2\",\"StatusNotification\",{\"connectorId\":1,\"errorCode\":\"NoError\",\"status\":\"Available\"}]");
		closed.await();
	}
}
