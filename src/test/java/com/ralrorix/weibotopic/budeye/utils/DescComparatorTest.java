/*
 * Checks that DescComparator orders Message objects by id read as a number, largest first.
 */
package com.ralrorix.weibotopic.budeye.utils;

import static org.junit.Assert.assertEquals;

import com.ralrorix.weibotopic.budeye.bean.Message;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DescComparatorTest {

	@Test
	public void sortsByNumericIdHighestFirst() {
		List<Message> messages = new ArrayList<Message>();
		// Sorted descending as text these would be "9", "100", "10", so the expected order 100,
		// 10, 9 shows a numeric comparison.
		for (String id : new String[] { "9", "100", "10" }) {
			Message message = new Message();
			message.setId(id);
			messages.add(message);
		}
		Collections.sort(messages, new DescComparator());
		assertEquals("100", messages.get(0).getId());
		assertEquals("10", messages.get(1).getId());
		assertEquals("9", messages.get(2).getId());
	}

}
