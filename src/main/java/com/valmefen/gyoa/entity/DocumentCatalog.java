/*
 * Enumerates document list categories, each pairing a numeric code with a display label;
 * valueOf(int) maps a code back to its constant by linear scan and returns null when no constant
 * has that code.
 */
package com.valmefen.gyoa.entity;

public enum DocumentCatalog {
	ToDo(1, "待办"),
	ToRead(4, "待阅"),
	Doing(2, "在办"),
	Finish(3, "办结"),
	ConSign(8, "会签");
	
	private int code;
	private String describe;

	private DocumentCatalog(int value, String describe) {
		code = value;
		this.describe = describe;
	}

	public int getValue() {
		return code;
	}
	
	public String getName() {
		return name();
	}

	public String getDescribe() {
		return describe;
	}

	public static DocumentCatalog valueOf(int value) {
		for (DocumentCatalog status : DocumentCatalog.values()) {
			if (status.getValue() == value) {
				return status;
			}
		}
		return null;
	}
}
