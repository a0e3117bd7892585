/*
 * Keeps a process-wide registry of Netty channels keyed by string and pushes text WebSocket frames
 * to them by key. Every method goes through getWebSocketHash, which rebuilds the static map if it
 * is null, so all callers share one map. Channels are added with addWebSocket and looked up by
 * key. They leave the map by key, by channel identity, or when send finds them closed.
 */
package com.pelrolio.constant;

import io.netty.channel.Channel;
import io.netty.handler.codec.http.websocketx.TextWebSocketFrame;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ChargeSessionUtil {
    /**
     * Shared by all static methods and reassigned from getWebSocketHash on almost every call.
     */
    private static ConcurrentHashMap<String, Channel> wssMap = new ConcurrentHashMap<>();

    public ChargeSessionUtil() {
    }

    public static ConcurrentHashMap<String, Channel> getWebSocketHash() {
        if (wssMap != null) {
            return wssMap;
        } else {
            wssMap = new ConcurrentHashMap<>();
            return wssMap;
        }
    }

    /**
     * Scans entries in iteration order, compares each stored channel with equals, removes the
     * first match and stops; key is overwritten on each pass through the loop.
     */
    public static String removeWebSocket(Channel wss) {
        if (wss == null) {
            return null;
        } else {
            String key = null;
            wssMap = getWebSocketHash();
            if (wssMap != null) {
                Iterator ite = wssMap.entrySet().iterator();

                while(ite.hasNext()) {
                    Map.Entry<String, Channel> me = (Map.Entry)ite.next();
                    key = (String)me.getKey();
                    Channel s = (Channel)me.getValue();
                    if (s.equals(wss)) {
                        getWebSocketHash().remove(key);
                        break;
                    }
                }
            }

            return key;
        }
    }

    /**
     * Returns false for a null or empty key, an unknown key, a null channel or any exception
     * thrown while writing.
     */
    public static boolean send(String key, String msg) {
        if (key != null && !key.equals("")) {
            wssMap = getWebSocketHash();
            if (!wssMap.containsKey(key)) {
                return false;
            } else {
                Channel session = wssMap.get(key);

                try {
                    if (session == null) {
                        return false;
                    }

                    // In Netty, writeAndFlush queues the frame asynchronously, so true means it
                    // was handed to the channel, not that it was delivered.
                    if (session.isOpen()) {
                        session.writeAndFlush(new TextWebSocketFrame(msg));
                    } else {
                        // A closed channel is dropped from the map here, yet the method still
                        // returns true below.
                        removeWebSocketByKey(key);
                    }

                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }
        } else {
            return false;
        }
    }

    /**
     * Returns true for any non-null key, whether or not it was present.
     */
    public static boolean removeWebSocketByKey(String key) {
        if (key != null) {
            wssMap = getWebSocketHash();
            wssMap.remove(key);
            return true;
        } else {
            return false;
        }
    }

    public static Channel getWebSocket(String key) {
        wssMap = getWebSocketHash();
        return wssMap != null ? wssMap.get(key) : null;
    }

    /**
     * The first registration for a key wins; a later call with the same key leaves the existing
     * channel in place.
     */
    public static void addWebSocket(String key, Channel session) {
        wssMap = getWebSocketHash();
        if (!wssMap.containsKey(key)) {
            wssMap.put(key, session);
        }

    }

    public static boolean hasWebSocket(String key) {
        wssMap = getWebSocketHash();
        return wssMap.containsKey(key);
    }
    
    public static String CurrentMonitorKey = null;
}
