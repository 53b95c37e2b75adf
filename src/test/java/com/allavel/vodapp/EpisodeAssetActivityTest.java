/*
 * Tests the detail screen of series 1111 against the stub server. It covers stepping to previous
 * and next episodes across server pages, and keeping the held episodes intact when a page fails to
 * load. It also covers playing through the built-in player or a third-party player, downloading,
 * and pushing to a TV box. Each test opens the screen through open(), which passes the held keys,
 * the position and the page, then waits until the watch button is enabled. Before each test the
 * download service is bound, phone-state permission is granted, the third-party player is turned
 * off and the box code is set to BOX42.
 */
package com.allavel.vodapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import com.allavel.common.KSHttpClient;
import com.allavel.common.entity.DownloadTaskEntity;
import com.allavel.videoplayer.ThirdPartyVideoPlayerActivity;
import com.allavel.videoplayer.VideoPlayerActivity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class EpisodeAssetActivityTest {

	/**
	 * The episode list URL filtered to series 1111, given to every opened screen as listUrl for
	 * the pages it fetches.
	 */
	static final String LIST = InterfaceConstants.EPISODESLIST + "&fq=id:1111";

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	/**
	 * Bound anew before each test; the download test reads its task list.
	 */
	DownloadService service;

	@Before
	public void services() {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		service = Start.bindDownloadService();
		// commit() writes synchronously, so the screen opened next already sees these values.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.setting_thirdparty_videoplayer_key), false)
				.putString(app.getString(R.string.setting_cloudshare_machinecode_key), "BOX42").commit();
	}

	/** the keys of episodes from down to to, as the series page lists them (idx descending) */
	static String[] keys(int from, int to) {
		// from is the higher index: keys(45, 26) gives 20 keys, 1111_45 first and 1111_26 last;
		// from below to - 1 makes the array size negative and throws.
		String[] keys = new String[from - to + 1];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = "1111_" + (from - i);
		}
		return keys;
	}

	static EpisodeAssetActivity open(String[] keys, int position, int page) throws Exception {
		// assetKey is taken from keys[position], so position must be inside the array; totalPage
		// is always 3 and assetType always 11 here.
		final EpisodeAssetActivity e = Robolectric.buildActivity(EpisodeAssetActivity.class, new Intent()
				.putExtra("assetKeys", keys).putExtra("position", position).putExtra("assetKey", keys[position])
				.putExtra("assetType", "11").putExtra("currPage", page).putExtra("totalPage", 3).putExtra("listUrl", LIST))
				.setup().get();
		// The button is looked up on every poll, as it may still be null; the screen counts as
		// ready once it is enabled.
		Start.waitFor(() -> e.findViewById(R.id.watchnowbutton) != null && e.findViewById(R.id.watchnowbutton).isEnabled());
		return e;
	}

	/**
	 * Waits with peek, which leaves the intent queued, then takes it with get, so the next call
	 * sees the following start.
	 */
	static Intent next(final Activity a) throws Exception {
		Start.waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	@Test
	public void previousAndNextCrossAServerPage() throws Exception {
		// Position 19 of keys 45..26 is episode 26, the last on page 1, so Previous must fetch
		// page 2 to reach episode 25.
		EpisodeAssetActivity e = open(keys(45, 26), 19, 1);
		assertEquals("烈火英雄第26集", ((TextView) e.findViewById(R.id.assetName)).getText().toString());
		e.findViewById(R.id.btnPre).performClick();
		Intent pre = next(e);
		assertEquals("1111_25", pre.getStringExtra("assetKey"));
		assertEquals(2, pre.getIntExtra("currPage", 0));

		// Position 0 of page 2 (episodes 25 to 6) is episode 25; Next steps back to 26, which is
		// on page 1.
		e = open(keys(25, 6), 0, 2);
		e.findViewById(R.id.btnNext).performClick();
		Intent nxt = next(e);
		assertEquals("1111_26", nxt.getStringExtra("assetKey"));
		// pages 1 and 2 are held now; currPage names the last of them
		assertEquals(2, nxt.getIntExtra("currPage", 0));

		// past the end of the two pages comes page 3, not page 2 again
		e = open(nxt.getStringArrayExtra("assetKeys"), 39, nxt.getIntExtra("currPage", 0));
		// Opened on the 40 keys just handed on, at position 39, which is episode 6; Previous must
		// load page 3 to reach 5, after which all 45 keys are held.
		e.findViewById(R.id.btnPre).performClick();
		nxt = next(e);
		assertEquals("1111_5", nxt.getStringExtra("assetKey"));
		assertArrayEquals(keys(45, 1), nxt.getStringArrayExtra("assetKeys"));
	}

	@Test
	public void aPageThatFailsToLoadLeavesTheEpisodesAsTheyWere() throws Exception {
		EpisodeAssetActivity e = open(keys(45, 26), 19, 1);
		// Both buttons are tried with the server down; the reset clears earlier toasts, so the
		// wait and the check see only this click's toast.
		for (int button : new int[] { R.id.btnPre, R.id.btnFirst }) {
			ShadowToast.reset();
			stubserver.StubServer.down = true;
			try {
				e.findViewById(button).performClick();
				Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
			} finally {
				stubserver.StubServer.down = false;
			}
			assertEquals(e.getString(R.string.network_problem), ShadowToast.getTextOfLatestToast());
		}
		// After both failures, Previous still reaches episode 25 on page 2, so the failed loads
		// changed neither the held keys nor the page.
		e.findViewById(R.id.btnPre).performClick();
		Intent pre = next(e);
		assertEquals("1111_25", pre.getStringExtra("assetKey"));
		assertEquals(2, pre.getIntExtra("currPage", 0));
	}

	@Test
	public void watchPlaysTheResolvedFilesThenTheNextEpisode() throws Exception {
		// keys(4, 2) at position 1 is episode 3, whose source resolves to two media files.
		final EpisodeAssetActivity e = open(keys(4, 2), 1, 1);
		Button watch = (Button) e.findViewById(R.id.watchnowbutton);
		assertEquals("立即观看[乙站]", watch.getText().toString());
		assertEquals("来源：乙站", ((TextView) e.findViewById(R.id.episodeSource)).getText().toString());
		watch.performClick();
		// The built-in player is started for a result, so the intent is read from the for-result
		// queue.
		Start.waitFor(() -> shadowOf(e).peekNextStartedActivityForResult() != null);
		Intent play = shadowOf(e).getNextStartedActivityForResult().intent;
		String media = "http://w.videoportal.example/media/vsb/1111_3-0-";
		// The urls extra lists the files in order.
		assertEquals(List.of(media + "1.mp4", media + "2.mp4"), play.getStringArrayListExtra("urls"));
		VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, play).setup().get();
		ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.asset_video_view));
		// One completion callback per file; after both, the player has set RESULT_OK.
		video.getOnCompletionListener().onCompletion(null);
		video.getOnCompletionListener().onCompletion(null);
		assertEquals(Activity.RESULT_OK, shadowOf(player).getResultCode());

		// Passing RESULT_OK back to the episode screen starts the next episode, 1111_4, with
		// immediatePlay set to 1.
		shadowOf(e).receiveResult(play, Activity.RESULT_OK, null);
		Intent nxt = next(e);
		assertEquals("1111_4", nxt.getStringExtra("assetKey"));
		assertEquals(1, nxt.getIntExtra("immediatePlay", 0));
	}

	@Test
	public void aPlayerAppIsHandedEveryFileInTurn() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// With the third-party setting on, Watch starts ThirdPartyVideoPlayerActivity, which is
		// built here from that intent.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(app.getString(R.string.setting_thirdparty_videoplayer_key), true).commit();
		EpisodeAssetActivity e = open(keys(4, 2), 1, 1);
		e.findViewById(R.id.watchnowbutton).performClick();
		ThirdPartyVideoPlayerActivity player = Robolectric.buildActivity(ThirdPartyVideoPlayerActivity.class, next(e)).setup().get();
		// The player starts one view intent per file; each OK result leads to the next file, and
		// it finishes only after the last.
		for (int n = 1; n <= 2; n++) {
			Intent view = shadowOf(player).getNextStartedActivityForResult().intent;
			assertEquals(Uri.parse("http://w.videoportal.example/media/vsb/1111_3-0-" + n + ".mp4"), view.getData());
			assertFalse(player.isFinishing());
			shadowOf(player).receiveResult(view, Activity.RESULT_OK, null);
		}
		assertTrue(player.isFinishing());
	}

	@Test
	public void downloadSavesTheServersBytesAndIsListed() throws Exception {
		// External storage is reported as mounted, so the download has somewhere to write.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		open(keys(4, 2), 1, 1).findViewById(R.id.downloadnowbutton).performClick();
		// The download runs in DownloadService; the wait ends when its only task reports a status
		// above 1.
		Start.waitFor(() -> service.getDownloadTasks().size() == 1 && service.getDownloadTasks().get(0).getStatus() > 1);
		DownloadTaskEntity task = service.getDownloadTasks().get(0);
		ByteArrayOutputStream served = new ByteArrayOutputStream();
		// The expected bytes are both files fetched from the same URLs and joined in order, so the
		// saved file must be their concatenation.
		for (int n = 1; n <= 2; n++) {
			KSHttpClient.getStreamFromGet("http://w.videoportal.example/media/vsb/1111_3-0-" + n + ".mp4").transferTo(served);
		}
		assertArrayEquals(served.toByteArray(), Files.readAllBytes(new File(task.getFilePath()).toPath()));

		DownloadServiceActivity list = Robolectric.buildActivity(DownloadServiceActivity.class).setup().get();
		// Idling the main looper lets the list fill its adapter before row 0 is built.
		ShadowLooper.idleMainLooper();
		View row = list.getListAdapter().getView(0, null, list.getListView());
		assertEquals("已完成 100%", ((TextView) row.findViewById(R.id.asset_download_state)).getText().toString());
	}

	@Test
	public void pushIsKeptForTheBox() throws Exception {
		EpisodeAssetActivity e = open(keys(4, 2), 1, 1);
		// push is called directly with the first download URL; the toast and the stub's push list
		// for token BOX42 both confirm it.
		e.push(e.getAsset(), e.siteUrls.getDownloadUrls().get(0), 1);
		Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("已推送到电视盒：烈火英雄第3集", ShadowToast.getTextOfLatestToast());
		// The stored playurl is the episode's site page, not a media file URL.
		JSONArray pushes = new JSONArray(KSHttpClient.getStringFromGet(InterfaceConstants.PUSH_URL + "?token=BOX42"));
		assertEquals("http://w.videoportal.example/site/vsb/1111_3-0.html", pushes.getJSONObject(0).getString("playurl"));

		// with no box code set nothing is sent, and the push is said to have failed
		Application app = RuntimeEnvironment.getApplication();
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.setting_cloudshare_machinecode_key), "").commit();
		// Clears the earlier toast, so the wait below ends only on the toast from this push.
		ShadowToast.reset();
		e.push(e.getAsset(), e.siteUrls.getDownloadUrls().get(0), 1);
		Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(app.getString(R.string.push_error_label), ShadowToast.getTextOfLatestToast());
	}
}
