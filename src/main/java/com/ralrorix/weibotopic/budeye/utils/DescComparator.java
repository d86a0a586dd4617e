/*
 * Orders Message objects by id parsed as a long, largest first; an id that is not numeric throws.
 */
package com.ralrorix.weibotopic.budeye.utils;

import com.ralrorix.weibotopic.budeye.bean.Message;

import java.util.Comparator;

public class DescComparator implements Comparator<Message> {

	@Override
	public int compare(Message lhs, Message rhs) {
		Long l = Long.parseLong(lhs.getId());
		Long r = Long.parseLong(rhs.getId());
		return -l.compareTo(r);
	}

}
