/*
 * Tests that Base64Util.encodeToString encodes a uid using part of a jkey, and throws when the
 * jkey is under thirty characters.
 */
package com.ralrorix.weibotopic.budeye.utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Base64UtilTest {

	@Test
	public void encodesUidWithCharactersTenToThirtyOfJkey() {
		// Indexes 10 to 29 here spell "abcdefghijklmnopqrst".
		String jkey = "0123456789abcdefghijklmnopqrstXYZ";
		assertEquals("dTFhYmNkZWZnaGlqa2xtbm9wcXJzdA==\n", Base64Util.encodeToString("u1", jkey));
	}

	@Test(expected = StringIndexOutOfBoundsException.class)
	public void jkeyShorterThanThirtyThrows() {
		// This jkey has 29 characters, one short of thirty.
		Base64Util.encodeToString("u1", "0123456789abcdefghijklmnopqrs");
	}

}
