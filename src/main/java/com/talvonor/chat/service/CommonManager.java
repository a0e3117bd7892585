/*
 * Keeps command bookkeeping in Redis under the ocpp: prefix: stored command text, a short-lived
 * guard against sending the same command twice, and a counter for transaction ids. It also reads
 * the map of ocpp_charge fields to pile configuration keys from the classpath.
 */
package com.talvonor.chat.service;

import com.quarano.utils.OCPPUtils;

import java.io.InputStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.springframework.data.redis.core.StringRedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 公共管理
 **/
@Service
public class CommonManager {
	@Resource
	private StringRedisTemplate redisTemplate;
	
	/** 保存指令信息 */
	public void addCmdInfo(String keyId, String info) {
		redisTemplate.opsForHash().put(OCPPUtils.getPrefixTable("cmd_send"), keyId, info);
	}
	
	/** 重复发送机制: 同一桩同一 msgId 在等待应答时不再发送 */
	public boolean checkChargeCmd(String chargeId, String msgId) {
		String key = OCPPUtils.getPrefixTable("cmd_pending:" + chargeId + "_" + msgId);
		// SET NX with a 60 s expiry: the first call for a pile and msgId creates the key and
		// returns true, and a repeat within 60 s returns false. Boolean.TRUE.equals turns a null
		// reply into false.
		return Boolean.TRUE.equals(redisTemplate.opsForValue().setIfAbsent(key, "1", 60, TimeUnit.SECONDS));
	}
	
	public int incrTrancection() {
		// Redis INCR starts a missing key at 1 and is atomic across server instances; the long
		// result is cut to an int.
		return redisTemplate.opsForValue().increment(OCPPUtils.getPrefixTable("transaction_id")).intValue();
	}
	
	public Calendar getSysTimeByChargeId(String chargeId) {
		// chargeId is not used; the result is the JVM's current time in its default time zone.
		return Calendar.getInstance();
	}
	
	/** ocpp_charge 字段 对应 电桩配置项 */
	public Map<String, String> getConfigKeys() {
		Properties p = new Properties();
		try (InputStream in = getClass().getResourceAsStream("/config/config_keys.properties")) {
			// The file is read again on every call, and Properties.load(InputStream) decodes
			// ISO-8859-1, unlike the UTF-8 reader in APIConfigUtils.
			p.load(in);
		} catch (Exception e) {
			throw new IllegalStateException("config/config_keys.properties", e);
		}
		Map<String, String> map = new HashMap<String, String>();
		for (String name : p.stringPropertyNames()) {
			map.put(name, p.getProperty(name));
		}
		return map;
	}
}
