/*
 * Drives CheckInActivity against the stub server as user tester, logged in before each test. open
 * builds the activity for a film id and waits until its list is loaded. submit types a text,
 * presses submit and returns the toast shown. The tests cover repeat check-ins, the share box with
 * no binding, and paging on scroll.
 */
package com.allavel.other;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.allavel.R;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.UserService;
import com.allavel.vodapp.Start;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class CheckInActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	@Before
	public void login() throws Exception {
		UserService.getInstance().doLogin(RuntimeEnvironment.getApplication(), "tester", "123456");
	}

	/** Until the list is loaded: the spinner gone, and rows or the empty text shown. */
	private static void await(CheckInActivity a) throws Exception {
		View loading = a.findViewById(R.id.listLoading);
		View empty = a.findViewById(R.id.loadcheckincontext);
		// The loaded state is the spinner gone and either more than one list row or the empty text
		// shown.
		Start.waitFor(() -> loading.getVisibility() != View.VISIBLE
				&& (a.getListView().getCount() > 1 || empty.getVisibility() == View.VISIBLE));
	}

	private static CheckInActivity open(long assetid) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CheckInActivity.class)
				.putExtra("assetid", assetid).putExtra("itemid", assetid * 10).putExtra("assettype", "10")
				.putExtra("assetcode", "A" + assetid).putExtra("assetname", "片" + assetid).putExtra("assetKey", assetid + "_0");
		// The activity is driven through create, start and resume by hand.
		CheckInActivity a = Robolectric.buildActivity(CheckInActivity.class, intent).create().start().resume().get();
		await(a);
		return a;
	}

	private static String submit(CheckInActivity a, String text) throws Exception {
		// Cleared so the wait below sees only the toast from this submit.
		ShadowToast.reset();
		((EditText) a.findViewById(R.id.checkin_content)).setText(text);
		a.findViewById(R.id.checkin_submitbtn).performClick();
		Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}

	private static CheckIn row(CheckInActivity a, int i) {
		return (CheckIn) a.getListAdapter().getItem(i);
	}

	@Test
	public void submittedCheckInIsListedAndARepeatIsRefused() throws Exception {
		// The first check-in succeeds, and a fresh page shows tester's row first with that text.
		assertEquals("签到成功", submit(open(1003), "好看"));
		CheckInActivity a = open(1003);
		assertEquals("tester", row(a, 0).getUsername());
		assertEquals("好看", row(a, 0).getText_comments());
		// A second check-in on the same film is refused, from the same page or a new one.
		assertEquals("您已经签到过了", submit(a, "再看"));
		assertEquals("您已经签到过了", submit(open(1003), "三刷"));
	}

	@Test
	public void aShareBoxRefusedForNoBindingStaysUntickedOnTheNextFilm() throws Exception {
		CheckInActivity a = open(1005);
		a.findViewById(R.id.checkin_share_btn).performClick();
		((CheckBox) ShadowDialog.getLatestDialog().findViewById(R.id.checkin_qqweibo_cbox1)).setChecked(true);
		assertEquals(a.getString(R.string.checkin_nobinding), ShadowToast.getTextOfLatestToast());
		// The next film's submit must still succeed after that refusal.
		assertEquals("签到成功", submit(open(1006), "很精彩"));
	}

	@Test
	public void scrollLoadsTheNextPage() throws Exception {
		CheckInActivity a = open(1001);
		for (int pass = 0; pass < 2; pass++) {
			a.onScrollListener.onScroll(a.getListView(), 0, 0, 0);
			// The first call is at the top; the second has rows 0–19 of 21 visible, so the list's
			// end is in view and the next page is requested.
			a.onScrollListener.onScroll(a.getListView(), 0, 20, 21);
			// the page is fetched off the main thread: with the server down once it is, it is still shown
			Start.waitForQueued();
			StubServer.down = true;
			try {
				shadowOf(Looper.getMainLooper()).idle();
			} finally {
				StubServer.down = false;
			}
			await(a);
		}
		// Two pages loaded by scrolling leave 22 rows, the last two from the stub server.
		assertEquals(22, a.getListAdapter().getCount());
		assertEquals("阿杰", row(a, 20).getUsername());
		assertEquals("小明", row(a, 21).getUsername());
		assertEquals("签到成功", submit(a, "好看"));
		// A successful submit adds one row to the list: 23.
		assertEquals(23, a.getListAdapter().getCount());
	}
}
