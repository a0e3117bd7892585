/*
 * Starts the Netty WebSocket server on the port named server.port in ocpp.properties. Every
 * accepted connection gets an HTTP codec, a request aggregator, the WebSocket upgrade handler, an
 * encoder that turns written Strings into text frames, and the shared WebSocketHandler. The
 * handler arrives through a Spring setter into a static field, so the bean must be injected before
 * the static startup runs.
 */
package com.talvonor.wsserver;

import com.quarano.utils.APIConfigUtils;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelHandler.Sharable;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.MessageToMessageEncoder;
import io.netty.handler.codec.http.HttpObjectAggregator;
import io.netty.handler.codec.http.HttpServerCodec;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;
import io.netty.handler.codec.http.websocketx.WebSocketServerProtocolHandler;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * 充电桩与 APP 的 WebSocket 服务
 **/
@Component
public class WebSocketServer {
	private static Logger logger = LoggerFactory.getLogger(WebSocketServer.class);
	private static WebSocketHandler handler;
	
	@Resource
	public void setHandler(WebSocketHandler webSocketHandler) {
		handler = webSocketHandler;
	}
	
	/** 写入通道的 String 转为文本帧 */
	@Sharable
	private static class StringFrameEncoder extends MessageToMessageEncoder<String> {
		@Override
		protected void encode(ChannelHandlerContext ctx, String msg, List<Object> out) {
			out.add(new TextWebSocketFrame(msg));
		}
	}
	
	public static void startup() throws Exception {
		int port = Integer.parseInt(APIConfigUtils.getPropertyByKey("server.port"));
		StringFrameEncoder encoder = new StringFrameEncoder();
		ServerBootstrap bootstrap = new ServerBootstrap();
		// One boss thread accepts connections; the worker group uses Netty's default thread count.
		bootstrap.group(new NioEventLoopGroup(1), new NioEventLoopGroup())
			.channel(NioServerSocketChannel.class)
			.childHandler(new ChannelInitializer<SocketChannel>() {
				@Override
				protected void initChannel(SocketChannel ch) {
					// Order matters: the encoder sits before the handler, so Strings the handler
					// writes pass through it on the way out. Both are single instances shared by
					// all channels, which Netty allows only for @Sharable handlers. The upgrade
					// handler's path "/", with its last flag true, accepts any path that begins
					// with "/", so both /ocpp/<id> and /app upgrade. It offers only the ocpp1.6
					// subprotocol and caps frames at 65536 bytes.
					ch.pipeline().addLast(new HttpServerCodec(), new HttpObjectAggregator(65536),
							new WebSocketServerProtocolHandler("/", "ocpp1.6", false, 65536, false, true),
							encoder, handler);
				}
			});
		// sync waits only for the bind; the server keeps running on its event loops after startup
		// returns.
		bootstrap.bind(port).sync();
		logger.info("=======WebSocket 服务启动 端口:" + port + "=======");
	}
}
