/*
 * Builds the Spring context from the classpath XML, then starts the WebSocket server.
 */
package com.quarano.icharge;

import com.talvonor.wsserver.WebSocketServer;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class App {
	
	public static void main(String[] args) throws Exception {
		
		new ClassPathXmlApplicationContext("classpath:config/spring.xml");
		
        WebSocketServer.startup();
    }
}
