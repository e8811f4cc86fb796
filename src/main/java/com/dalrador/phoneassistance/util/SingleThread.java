/*
 * A Thread that runs the given Runnable under the given name.
 */
package com.dalrador.phoneassistance.util;

public class SingleThread extends Thread {

	public SingleThread(Runnable runnable, String name) {
		super(runnable, name);
	}
}
