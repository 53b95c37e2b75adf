package com.allavel.vodapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.VideoAsset;
import com.allavel.user.history.UserHistoryService;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MovieAssetActivityTest {

	@BeforeClass
	public static void server() throws Exception {
		stubserver.StubServer.start();
	}

	static String first(MovieAssetActivity m) {
		return m.getListAdapter().getCount() == 0 ? "" : ((SimpleVideoAsset) m.getListAdapter().getItem(0)).getAssetKey();
	}

	@Test
	public void episodesInBothOrdersAVoteCountedOnceAndTheLastPlayedJump() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		VideoAsset series = new VideoAsset();
		series.setAssetId(1111);
		series.setAssetKey("1111_0");
		series.setAssetType("11");
		UserHistoryService.getInstance().recordHistory(series, "android", "vod", "2", app, 5, "");
		final MovieAssetActivity m = Robolectric.buildActivity(MovieAssetActivity.class,
				new Intent().putExtra("assetKey", "1111_0").putExtra("assetType", "11")).setup().get();
		final TextView rating = (TextView) m.findViewById(R.id.txtratingNum);
		Start.waitFor(() -> first(m).equals("1111_45") && rating.getText().length() > 0);
		assertEquals("1111_45", first(m));
		assertEquals("75%/40人投票", rating.getText().toString());

		m.findViewById(R.id.btnlike).performClick();
		Start.waitFor(() -> rating.getText().toString().contains("41"));
		assertEquals("75%/41人投票", rating.getText().toString());
		m.findViewById(R.id.btnnolike).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals("您已经评价过了", rating.getText().toString());

		m.findViewById(R.id.sorttxt).performClick();
		Start.waitFor(() -> first(m).equals("1111_1"));
		assertEquals("1111_1", first(m));

		TextView last = (TextView) m.findViewById(R.id.histroy);
		assertEquals("上次播放到第5集", last.getText().toString());
		m.findViewById(R.id.sorttxt).performClick();
		Start.waitFor(() -> first(m).equals("1111_45"));
		last.performClick();
		Intent jump = EpisodeAssetActivityTest.next(m);
		assertEquals("1111_5", jump.getStringExtra("assetKey"));
		assertEquals(3, jump.getIntExtra("currPage", 0));
	}
}
