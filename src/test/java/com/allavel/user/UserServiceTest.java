/*
 * Drives user-account flows against the stub server, which is started once for the class. The
 * first test logs in through the login screen and the second through UserService directly, then
 * adds favourites. A failed login must leave the UserService username unchanged. A successful one
 * must finish the screen, open the activity named in the homeActivity extra and keep the account
 * through UserAccountHelper. An added favourite must appear in the cloud form and be stored
 * locally as JSON, keyed by asset id.
 */
package com.allavel.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;


import org.json.JSONObject;
import org.junit.BeforeClass;
import com.allavel.vodapp.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.allavel.R;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.VideoAsset;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.favorite.CloudFavoritesService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.message.UserMessageListActivity;

@RunWith(RobolectricTestRunner.class)
public class UserServiceTest {

	@BeforeClass
	public static void server() throws Exception {
		// Runs once before any test in the class, so every test talks to the same running server.
		stubserver.StubServer.start();
	}

	@Test
	public void loginRefusesAWrongPasswordAndOpensTheHomeAfterTheRightOne() throws Exception {
		// The homeActivity extra names the class the screen is expected to open on success; the
		// check further down compares it with the next started activity.
		final UserLoginActivity login = Robolectric.buildActivity(UserLoginActivity.class, new Intent()
				.putExtra("homeActivity", UserMessageListActivity.class.getName())).setup().get();
		((EditText) login.findViewById(R.id.login_username)).setText("guest");
		((EditText) login.findViewById(R.id.login_password)).setText("wrong");
		login.findViewById(R.id.login_button).performClick();
		// The result arrives asynchronously, so the test polls until a toast exists instead of
		// asserting at once.
		Start.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("用户名或密码错误", ShadowToast.getTextOfLatestToast());
		assertNotEquals("guest", UserService.getInstance().getUsername());

		((EditText) login.findViewById(R.id.login_password)).setText("guest");
		login.findViewById(R.id.login_button).performClick();
		// Success shows no toast but finishes the screen, so that is the condition waited on.
		Start.waitFor(() -> login.isFinishing());
		assertEquals("guest", UserService.getInstance().getUsername());
		assertEquals(UserMessageListActivity.class.getName(),
				Shadows.shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// The account is also read through UserAccountHelper on the application context, so a
		// login must be kept beyond the UserService singleton.
		Application app = RuntimeEnvironment.getApplication();
		assertEquals("guest", UserAccountHelper.getInstance().getAccount(app).getUsername());
	}

	@Test
	public void anAddedFavouriteIsInTheCloudAndMarkedLocally() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// doLogin is called on the test thread and returns the string "ok" on success, unlike the
		// button path above.
		assertEquals("ok", UserService.getInstance().doLogin(app, "tester", "123456"));
		assertEquals(2, UserService.getInstance().getShareList().size());
		VideoAsset asset = new VideoAsset();
		asset.setAssetId(77);
		asset.setAssetIdX(1);
		asset.setAssetName("大闹天宫");
		asset.setAssetType("13");
		asset.setAssetKey("77_1");
		// Checked on two sides: the cloud form read below and the local shared-preferences entry
		// keyed by the asset id 77.
		UserFavoriteService.getInstance().addFavorite("KSVOD", app, new FavoriteAsset(asset));

		String forms = CloudFavoritesService.getMusicForm(app);
		// The raw form text is searched for a count of 1 and is also passed as the failure
		// message, so a mismatch prints what came back.
		assertTrue(forms, forms.contains("count\":1"));
		// The local copy sits in the UserFavoriteSharedPreferencesName file under the asset id as
		// key, as JSON with an assetname field.
		assertTrue(PreferenceSetting.getSharedPreferences(app, UserFavoriteService.UserFavoriteSharedPreferencesName, "77")
				.contains("\"assetname\":\"大闹天宫\""));

		// a name with quotes and a semicolon is kept whole
		asset.setAssetId(78);
		asset.setAssetName("喜羊羊与灰太狼之\"牛气冲天\";续集");
		asset.setAssetKey("78_1");
		UserFavoriteService.getInstance().addFavorite("KSVOD", app, new FavoriteAsset(asset));
		String stored = PreferenceSetting.getSharedPreferences(app, UserFavoriteService.UserFavoriteSharedPreferencesName, "78");
		// Parsing with JSONObject shows the quotes were escaped, because an unescaped quote would
		// end the string early and the name would not come back equal.
		assertEquals("喜羊羊与灰太狼之\"牛气冲天\";续集", new JSONObject(stored).getString("assetname"));
		// The stored text has no literal semicolon, yet the parsed name does, so the semicolon
		// must be written in encoded form.
		assertFalse(stored.contains(";"));
	}
}
