/*
 * Runs one Asynchronous with a process, a callback and an exception handler, each recording into
 * seen whether it ran on the main looper. Success must run the process off the main thread and the
 * callback on it; a thrown exception must reach the handler on the main thread unchanged.
 */
package com.allavel.common.asynchronous;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.content.Context;
import android.os.Looper;
import android.os.Message;
import com.allavel.vodapp.Start;

@RunWith(RobolectricTestRunner.class)
public class AsynchronousTest {

	/**
	 * JUnit makes a new instance per test, so each test starts with an empty list.
	 */
	private final List<Object> seen = new ArrayList<Object>();

	private void run(final Exception failure) throws Exception {
		Asynchronous asynchronous = new Asynchronous(RuntimeEnvironment.getApplication());
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context context, Map<String, Object> parameters) throws Exception {
				seen.add(Looper.myLooper() == Looper.getMainLooper());
				if (failure != null) {
					throw failure;
				}
				setCallbackParameter("result", "done");
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> parameters, Message msg) {
				seen.add(Looper.myLooper() == Looper.getMainLooper());
				seen.add(parameters.get("result"));
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception exception, Message msg) {
				seen.add(Looper.myLooper() == Looper.getMainLooper());
				seen.add(exception);
			}
		});
		asynchronous.start();
		// Either path adds exactly three entries: the process flag, then the callback flag and
		// result, or the handler flag and exception.
		Start.waitFor(() -> seen.size() >= 3);
	}

	@Test
	public void processRunsOffTheMainThreadAndCallbackOnIt() throws Exception {
		run(null);
		assertEquals(List.of(false, true, "done"), seen);
	}

	@Test
	public void exceptionGoesToTheHandleOnTheMainThread() throws Exception {
		Exception failure = new Exception("no network");
		run(failure);
		assertEquals(3, seen.size());
		// Index 1 is the handler's flag; index 0, from the process, is not checked here.
		assertEquals(true, seen.get(1));
		assertSame(failure, seen.get(2));
	}
}
