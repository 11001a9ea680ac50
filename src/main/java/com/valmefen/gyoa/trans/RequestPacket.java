/*
 * Holds what one SOAP call needs: namespace, service path, action and named arguments.
 */
package com.valmefen.gyoa.trans;

import java.util.HashMap;

/**
 * One SOAP call: the service it goes to, its action and its named arguments.
 */
public class RequestPacket {
	public String serviceNameSpace;
	public String servicePath;
	public String action;
	/**
	 * Arguments are kept by name in a HashMap, so their order is not kept. A second addArgument
	 * with the same name replaces the first value.
	 */
	public HashMap<String, Object> arguments = new HashMap<String, Object>();

	public void addArgument(String name, Object value) {
		arguments.put(name, value);
	}

	public Object getArgument(String name) {
		return arguments.get(name);
	}
}
