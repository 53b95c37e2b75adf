/*
 * Contract for handling an Exception together with its context and Message.
 */
package com.allavel.common.asynchronous;

import android.content.Context;
import android.os.Message;

public abstract class AsyncExceptionHandle {

	public abstract void handle(Context context, Exception exception, Message msg);
}
