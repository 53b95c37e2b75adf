/*
 * Plays an episode on the stub TV through DLNA. It opens the episode page, picks the DLNA option,
 * builds the control activity from the intent the page starts, chooses the stub TV once discovery
 * lists it, then drives play, pause and stop. Each step waits for the TV to report its state.
 */
package com.allavel.dlna;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.allavel.R;
import com.allavel.vodapp.EpisodeAssetActivity;
import com.allavel.vodapp.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import stubserver.StubServer;
import stubserver.StubTv;

@RunWith(RobolectricTestRunner.class)
public class DlnaControlActivityTest {

	@Test
	public void theTvFoundOnTheNetworkPlaysPausesAndStopsTheVideo() throws Exception {
		StubServer.start();
		// The episode page binds the download service, so it must be bound to a running instance
		// first.
		Start.bindDownloadService();
		final EpisodeAssetActivity e = Robolectric.buildActivity(EpisodeAssetActivity.class, new Intent()
				.putExtra("assetKeys", new String[] { "1111_30" }).putExtra("assetKey", "1111_30").putExtra("assetType", "11"))
				.setup().get();
		// The watch button turns on once the episode has loaded, and only then is the DLNA button
		// used.
		Start.waitFor(() -> e.findViewById(R.id.watchnowbutton).isEnabled());
		e.findViewById(R.id.dlna_button).performClick();
		// Item 0 of the dialog is the choice that leads to the control activity.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Start.waitFor(() -> shadowOf(e).peekNextStartedActivity() != null);
		Intent play = shadowOf(e).getNextStartedActivity();

		DlnaControlActivity control = Robolectric.buildActivity(DlnaControlActivity.class, play).setup().get();
		ListView devices = (ListView) control.findViewById(R.id.asset_dlna_devices);
		@SuppressWarnings("unchecked")
		final ArrayAdapter<String> tvs = (ArrayAdapter<String>) devices.getAdapter();
		// Device discovery is asynchronous, so the list is polled until the stub TV's name
		// appears.
		assertTrue(Start.waitFor(() -> tvs.getPosition(StubTv.name()) >= 0));
		shadowOf(devices).performItemClick(tvs.getPosition(StubTv.name()));
		assertTrue(Start.waitFor(() -> "PLAYING".equals(StubTv.state())));
		// The TV must be playing the first URL the episode page passed on.
		assertEquals(play.getStringArrayListExtra("urls").get(0), StubTv.uri());
		control.findViewById(R.id.asset_dlna_pause).performClick();
		assertTrue(Start.waitFor(() -> "PAUSED_PLAYBACK".equals(StubTv.state())));
		control.findViewById(R.id.asset_dlna_stop).performClick();
		assertTrue(Start.waitFor(() -> "STOPPED".equals(StubTv.state())));
	}
}
