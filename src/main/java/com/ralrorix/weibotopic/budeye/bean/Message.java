/*
 * Bean that holds a message id as a string.
 */
package com.ralrorix.weibotopic.budeye.bean;

public class Message {
  
	private String id;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
}
