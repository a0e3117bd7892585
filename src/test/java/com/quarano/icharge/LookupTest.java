/*
 * Calls the UserManager and CommonManager beans directly from the context that start returns, and
 * checks OCPPEUM reply texts without any WebSocket traffic.
 */
package com.quarano.icharge;

import static com.quarano.icharge.TestSupport.*;
import static org.junit.jupiter.api.Assertions.*;

import com.quarano.utils.OCPPEUM;
import com.quarano.utils.OCPPUtils;
import com.talvonor.chat.service.CommonManager;
import com.talvonor.chat.service.UserManager;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** UserManager's look-ups for other callers, CommonManager's repeat check and OCPPEUM's texts. */
public class LookupTest {
	private static final String CP = "T-LKP";
	private UserManager userManager;

	@BeforeEach
	void setUp() throws Exception {
		userManager = start().getBean(UserManager.class);
		bind(CP, "u-lkp");
	}

	@AfterEach
	void tearDown() throws Exception {
		clean(CP, "u-lkp");
	}

	@Test
	void ownerAndPileLookups() {
		assertTrue(userManager.checkChargeOwner(CP, "u-lkp"));
		// A charge_pile_users entry of "1" does not make u-user an owner, while bind's "0" entry
		// makes u-lkp one.
		redis().opsForHash().put(OCPPUtils.getPrefixTable("charge_pile_users"), CP + "_u-user", "1");
		assertFalse(userManager.checkChargeOwner(CP, "u-user"));
		assertFalse(userManager.checkChargeOwner(CP, "u-none"));
		assertTrue(userManager.checkIsChargeOwner(CP, "u-lkp"));
		assertFalse(userManager.checkIsChargeOwner(CP, "o'none"));

		// The rate falls back to 1.5 both when no rate is cached and when the cached rate is 0.
		assertEquals(1.5f, userManager.getRateByCharge(CP));
		redis().opsForHash().put(OCPPUtils.getPrefixTable("charge_pile"), CP, "{\"rate\":2.5}");
		assertEquals(2.5f, userManager.getRateByCharge(CP));
		redis().opsForHash().put(OCPPUtils.getPrefixTable("charge_pile"), CP, "{\"rate\":0}");
		assertEquals(1.5f, userManager.getRateByCharge(CP));

		assertEquals("u-lkp", userManager.selectConfigInfo(CP).get("userId"));
		assertNull(userManager.selectConfigInfo(CP + "-none"));
		// excuteMySql runs the given statement as written; the changed power is then read back
		// through selectConfigInfo.
		userManager.excuteMySql("update ocpp_charge set power = 7 where chargeId = '" + CP + "'");
		assertEquals(7, userManager.selectConfigInfo(CP).get("power"));

		// 90 minutes after 08:00 gives 09:30 in the same format; an empty time or one in another
		// format gives null.
		assertEquals("2026-12-18T09:30:00.000Z", userManager.getEndTime("2026-12-18T08:00:00.000Z", 90));
		assertNull(userManager.getEndTime("", 90));
		assertNull(userManager.getEndTime("18.12.2026", 90));
	}

	@Test
	void repeatedCommandIsHeld() throws Exception {
		CommonManager commonManager = start().getBean(CommonManager.class);
		// A second call with the same pile and msgId inside the 60 s hold is refused; a different
		// msgId is not.
		assertTrue(commonManager.checkChargeCmd(CP, "41"));
		assertFalse(commonManager.checkChargeCmd(CP, "41"));
		assertTrue(commonManager.checkChargeCmd(CP, "42"));
	}

	@Test
	void replyTexts() {
		assertEquals("{\"code\":10,\"type\":0,\"data\":\"Charging pile is offline\"}", OCPPEUM.OCPP_OFFLINE.getResp(null));
		// For OCPP_OFFLINE, the language code "1" yields the same text as null.
		assertEquals(OCPPEUM.OCPP_OFFLINE.getResp(null), OCPPEUM.OCPP_OFFLINE.getResp("1"));
		assertEquals("{\"code\":0,\"type\":0,\"data\":\"No such command\"}", OCPPEUM.OCPP_SUCCESS.getResp("CMD_NONE", "1"));
		for (OCPPEUM e : OCPPEUM.values()) {
			// No reply may carry the text "null" in place of a missing message.
			assertFalse(e.getResp(null).contains("\"data\":\"null\""), e.name());
		}
	}
}
