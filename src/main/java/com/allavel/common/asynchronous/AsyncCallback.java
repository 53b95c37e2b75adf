/*
 * Contract for code run with a context, a parameter map and a Message.
 */
package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

import java.util.Map;

public abstract class AsyncCallback {
	
	public abstract void callback(Context context, Map<String, Object> parameters, Message msg);
	
}
