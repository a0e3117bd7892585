/*
 * One shared Netty handler serves both charge piles and app clients on the same WebSocket server.
 * When a handshake finishes on a path under /ocpp/, the rest of the path is stored on the channel
 * as its chargeId and the channel is registered in ChargeSessionUtil; a channel that goes inactive
 * is removed from that registry. Each text frame is then routed by that attribute. Pile frames are
 * OCPP-J arrays answered with a CALLRESULT. Other frames are JSON commands dispatched to
 * UserManager. Every reply is written as a String for the pipeline's encoder to wrap.
 */
package com.talvonor.wsserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.pelrolio.constant.ChargeSessionUtil;
import com.quarano.utils.OCPPEUM;
import com.quarano.utils.OCPPUtils;
import com.talvonor.chat.service.UserManager;

import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler.HandshakeComplete;
import io.netty.util.AttributeKey;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Component;

/**
 * /ocpp/<chargeId> 为充电桩 OCPP 1.6-J 消息, 其他路径为 APP 指令
 **/
@Component
@Sharable
public class WebSocketHandler extends SimpleChannelInboundHandler<TextWebSocketFrame> {
	/**
	 * Set only on pile channels; a channel without it is treated as an app client.
	 */
	private static final AttributeKey<String> CHARGE_ID = AttributeKey.valueOf("chargeId");
	/**
	 * Sent as the BootNotification interval, which OCPP-J reads as seconds between heartbeats.
	 */
	private static final int HEARTBEAT_INTERVAL = 300;
	@Resource
	private UserManager userManager;
	@Resource
	private StringRedisTemplate redisTemplate;
	private Logger logger = LoggerFactory.getLogger(this.getClass());
	
	@Override
	public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
		if (evt instanceof HandshakeComplete) {
			String uri = ((HandshakeComplete) evt).requestUri();
			if (uri.startsWith("/ocpp/")) {
				// For "/ocpp/T-SRV" this yields "T-SRV"; app paths such as "/app" skip this branch
				// and keep no chargeId.
				String chargeId = uri.substring("/ocpp/".length());
				ctx.channel().attr(CHARGE_ID).set(chargeId);
				ChargeSessionUtil.addWebSocket(chargeId, ctx.channel());
				logger.info("=======电桩连接=======" + chargeId);
			}
		}
		// Passing the event on lets later handlers in the pipeline still see the handshake and any
		// other user events.
		super.userEventTriggered(ctx, evt);
	}
	
	@Override
	public void channelInactive(ChannelHandlerContext ctx) throws Exception {
		// Called for every channel that goes inactive, app clients included; ChargeSessionUtil is
		// handed the channel, not a chargeId.
		ChargeSessionUtil.removeWebSocket(ctx.channel());
		super.channelInactive(ctx);
	}
	
	@Override
	protected void channelRead0(ChannelHandlerContext ctx, TextWebSocketFrame frame) throws Exception {
		String chargeId = ctx.channel().attr(CHARGE_ID).get();
		if (chargeId != null) {
			pileMessage(ctx, chargeId, frame.text());
		} else {
			// App replies are computed synchronously and written back on the same channel.
			ctx.writeAndFlush(appMessage(frame.text()));
		}
	}
	
	private void pileMessage(ChannelHandlerContext ctx, String chargeId, String text) {
		logger.info("=======电桩消息=======" + chargeId + ":" + text);
		JSONArray msg = JSONArray.parseArray(text);
		// Only OCPP CALL frames (message type 2) are handled; CALLRESULT and CALLERROR frames from
		// the pile get no reply.
		if (msg.getIntValue(0) != 2) {
			return;
		}
		String action = msg.getString(2);
		JSONObject payload = msg.getJSONObject(3);
		JSONObject conf = new JSONObject();
		if ("BootNotification".equals(action)) {
			userManager.updateChargeByBoot(payload, chargeId);
			conf.put("status", "Accepted");
			// A new SimpleDateFormat is built for each reply, because that class is not
			// thread-safe and this handler instance is shared by all channels.
			conf.put("currentTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date()));
			conf.put("interval", HEARTBEAT_INTERVAL);
		} else if ("StatusNotification".equals(action)) {
			// Caches the latest status per connector in ocpp:charge_status; for example,
			// connectorId 2 on T-SRV becomes the field "T-SRV_2" with the value "Charging".
			redisTemplate.opsForHash().put(OCPPUtils.getPrefixTable("charge_status"),
					chargeId + "_" + payload.getIntValue("connectorId"), payload.getString("status"));
			userManager.insertIntoStatus(payload, chargeId);
		} else {
			// Other actions are left unanswered.
			return;
		}
		// CALLRESULT layout is [3, the request's uniqueId, conf]; a StatusNotification gets an
		// empty conf, e.g. [3,"s1",{}].
		JSONArray resp = new JSONArray();
		resp.add(3);
		resp.add(msg.get(1));
		resp.add(conf);
		ctx.writeAndFlush(resp.toJSONString());
	}
	
	private String appMessage(String text) {
		JSONObject msg;
		try {
			msg = JSONObject.parseObject(text);
		} catch (Exception e) {
			msg = null;
		}
		// A parse failure and a null result both end in the OCPP_DATA_ERROR reply, with no
		// language applied.
		if (msg == null) {
			return OCPPEUM.OCPP_DATA_ERROR.getResp(null);
		}
		String lan = msg.getString("lan");
		// Any exception from a command, such as a non-numeric cValue for startTrasactionCmd, is
		// logged and answered with OCPP_FAIL in the client's language.
		try {
			return appCmd(msg, lan);
		} catch (Exception e) {
			logger.error("=======指令处理失败=======" + text, e);
			return OCPPEUM.OCPP_FAIL.getResp(lan);
		}
	}
	
	private String appCmd(JSONObject msg, String lan) throws Exception {
		// Removing cmd keeps it out of the msg object that several branches pass on whole. A
		// missing cmd becomes the string "null" and falls through to the default reply.
		String cmd = String.valueOf(msg.remove("cmd"));
		String userId = msg.getString("userId");
		String chargeId = msg.getString("chargeId");
		// getIntValue gives 0 when connectorId is absent.
		int connectorId = msg.getIntValue("connectorId");
		switch (cmd) {
		case "startTrasactionCmd":
			return userManager.startTrasactionCmd(userId, chargeId, connectorId, msg.getString("type"),
					msg.getString("cKey"), msg.getInteger("cValue"), lan);
		case "transactionBySome":
			return userManager.transactionBySome(userId, chargeId, msg.getString("cKey"), msg.getString("cValue"),
					connectorId, lan);
		case "stopTrasactionCmd":
			return userManager.stopTrasactionCmd(chargeId, msg.getIntValue("transactionId"), userId, lan);
		case "cmdRespose":
			return userManager.cmdRespose(msg.getString("cmdId"), lan);
		case "reserveNow":
			return userManager.reserveNow(userId, chargeId, msg.getString("expiryDate"), connectorId,
					msg.getString("cKey"), msg.getString("cValue"), msg.getInteger("loopType"),
					msg.getString("loopValue"), lan);
		case "updateReserve":
			return userManager.updateReserve(msg);
		case "selectReserveList":
			// The list is serialized to a JSON string and wrapped by getResponseEle; every other
			// branch returns the reply UserManager builds.
			return OCPPEUM.OCPP_SUCCESS.getResponseEle(JSON.toJSONString(userManager.selectReserveList(msg)));
		case "config":
			return userManager.config(msg);
		case "updateSolar":
			return userManager.updateSolar(msg);
		case "deleteSolar":
			return userManager.deleteSolar(msg);
		case "updateChargeConfig":
			return userManager.updateChargeConfig(chargeId, lan);
		default:
			return OCPPEUM.CMD_NONE.getResp(lan);
		}
	}
}
