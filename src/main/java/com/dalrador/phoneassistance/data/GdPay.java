/*
 * Holds a result string and a message string as public fields.
 */
package com.dalrador.phoneassistance.data;

// 电信短信订购的应答
public class GdPay {
	public String result;
	public String msg;
}
