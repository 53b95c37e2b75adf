/*
 * Builds the shared bottom navigation bar for whichever Activity calls setup. It binds five tab
 * views and wires each one to start its screen. The more tab opens a grid menu in a popup. It also
 * highlights the tab of the current screen and manages a bottom ad view. All state is static and
 * shared across activities, so each setup call rebinds the tab fields to the calling Activity's
 * views. checkUpdate asks the favorite and message services for counts and posts badge updates
 * through a Handler, while removeAd queries a server on a background thread and, on a grant,
 * stores a flag and timestamp and clears the ad layout through a second Handler.
 */
package com.allavel.vodapp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.adwhirl.AdWhirlLayout;
import com.adwhirl.eventadapter.GmAdWhirlEventHandler;
import com.adwhirl.eventadapter.KuaishouAdapterData;
import com.allavel.common.AppActiveUtil;
import com.allavel.common.ConvertUtil;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.StringUtil;
import com.allavel.ksfamily.KSApp;
import com.allavel.ksfamily.KSFamilyListActivity;
import com.allavel.other.KSAboutActivity;
import com.allavel.other.KSHelpActivity;
import com.allavel.other.PreferenceSettingActivity;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.message.UserMessageService;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class NavigationBar {

	static String TAG = "NavigationBar";

	/**
	 * Tab views rebound by every setup call; selectMainBar and the click listeners read them, so
	 * setup must run before selectMainBar.
	 */
	public static TextView tv_index;

	public static TextView tv_more;

	public static TextView tv_favorite;

	public static TextView tv_down;

	public static TextView tv_find;

	/**
	 * Grid of the more menu; it and popupWindow are recreated on each tap of the more tab, and the
	 * item and key listeners dismiss whichever popup was created last.
	 */
	static GridView menuGrid = null;

	/**
	 * Labels of the more menu, in the same order as menu_image_array and as the position checks in
	 * the item click listener; both arrays must keep equal length because getMenuAdapter indexes
	 * the images by the name index.
	 */
	static String[] menu_name_array = { "排行", "用户", "设置", "搜索", "家族", "帮助",
			"软件推荐", "关于" };

	static int[] menu_image_array = { R.drawable.menu_rank,
			R.drawable.menu_user, R.drawable.menu_syssettings,
			R.drawable.menu_search, R.drawable.menu_inputurl,
			R.drawable.menu_help, R.drawable.menu_jingpin,
			R.drawable.menu_clearmainpagedata };

	static PopupWindow popupWindow = null;

	/**
	 * Unread message count from the last poll; it only controls whether the message badge is
	 * visible, and choosing the user menu item resets it to zero.
	 */
	static int messageCount = 0;
	
	/**
	 * Favorite count from the last successful check; a new count above it marks favorites for
	 * syncing.
	 */
	public static int favCount = 0;
	
	/**
	 * Result of the last server check in removeAd: -1 until a response arrives or after setup
	 * shows an ad, 1 when the server grants ad removal. Starting at -1 makes the first setup
	 * always run removeAd.
	 */
	private static int adflag = -1;

	/**
	 * Updates a numeric badge: msg.obj carries the Activity and msg.what the badge view id, so
	 * background callbacks post here instead of touching views themselves.
	 */
	static Handler myViewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			Activity context = (Activity) msg.obj;
			TextView updateText = (TextView) context.findViewById(msg.what);
			if (updateText != null) {
				// Counts of 1 to 9 are shown as they are, anything above 9 as the count with a
				// plus, e.g. 12 shows "12+"; zero hides the badge and clears its text.
				if (msg.arg1 > 0) {
					updateText.setVisibility(View.VISIBLE);
				} else {
					updateText.setVisibility(View.GONE);
				}
				if (msg.arg1 > 9) {
					updateText.setText(msg.arg1+"+");
				} else {
					updateText.setText(msg.arg1==0 ? "" : msg.arg1+"");
				}
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Clears the bottom ad layout whose id is in msg.what once removeAd has recorded a grant, and
	 * shows a toast; if that Activity has no such layout nothing happens.
	 */
	static Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg) {

			final Activity context = (Activity) msg.obj;
			RelativeLayout tmpLayout = (RelativeLayout) context
					.findViewById(msg.what);
			if (tmpLayout != null) {
				tmpLayout.removeAllViews();
				Toast.makeText(context, "您已获取去广告的特权",
						Toast.LENGTH_LONG).show();
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Must be called after the Activity has set a content view containing the tab ids, since the
	 * tab views are used without null checks; the badge views and the search box are optional.
	 */
	public static void setup(final Activity context) {

		tv_index = (TextView) context.findViewById(R.id.v_bottom_index);
		tv_more = (TextView) context.findViewById(R.id.v_bottom_more);
		tv_favorite = (TextView) context.findViewById(R.id.v_bottom_favorite);
		tv_down = (TextView) context.findViewById(R.id.v_bottom_down);
		tv_find = (TextView) context.findViewById(R.id.v_bottom_find);
		
		// Restores the favorite badge from the stored count right away, without waiting for
		// checkUpdate.
		TextView favText = (TextView) context.findViewById(R.id.v_update_favorite);
		if (favText != null) {
			if (favCount > 0) {
				favText.setVisibility(View.VISIBLE);
				if (favCount > 9) {
					favText.setText(favCount+"+");
				} else {
					favText.setText(favCount+"");
				}
			} else {
				favText.setVisibility(View.GONE);
			}
		}
		
		// The message badge only toggles visibility here; its text is set by myViewUpdateHandler.
		TextView messageText = (TextView) context.findViewById(R.id.v_update_message);
		if (messageText != null) {
			if (messageCount > 0) {
				messageText.setVisibility(View.VISIBLE);
			} else {
				messageText.setVisibility(View.GONE);
			}
		}

		tv_index.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "invoking content");
				final Intent intent = new Intent();
				intent.setClass(context, GuideActivity.class);
				context.startActivity(intent);
			}
		});

		tv_favorite.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "invoking favorites");
				final Intent intent = new Intent();
				intent.setClass(context, MyKSActivity.class);
				// CLEAR_TOP reuses an existing instance of the target screen in the task instead
				// of stacking another copy; the index and download tabs don't set it.
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});

		tv_down.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "invoking downloads");
				final Intent intent = new Intent();
				intent.setClass(context, DownloadServiceActivity.class);
				context.startActivity(intent);
			}
		});

		tv_find.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Log.v(TAG, "invoking recommend");
				final Intent intent = new Intent();
				intent.setClass(context, RecommendActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				context.startActivity(intent);
			}
		});

		tv_more.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				LayoutInflater mLayoutInflater = (LayoutInflater) context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				ViewGroup menuView = (ViewGroup) mLayoutInflater.inflate(
						R.layout.gridview_pop, null, true);
				menuGrid = (GridView) menuView
						.findViewById(R.id.menuGridChange);

				// Item positions follow menu_name_array, so reordering either array changes which
				// screen each position opens.
				menuGrid.setAdapter(getMenuAdapter(menu_name_array,
						menu_image_array, context));
				menuGrid.requestFocus();
				menuGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent();
						if (position == 0) {
							intent.setClass(context, RankingActivity.class);
							context.startActivity(intent);
						} else if (position == 1) {
							final UserService userService = UserService
									.getInstance();
							userService.login(context, context
									.getString(R.string.loginHomeActivity));
							// Choosing the user item counts as reading messages, so the stored
							// count is reset; the badge itself changes the next time setup or
							// checkUpdate draws it.
							messageCount = 0;

						} else if (position == 2) {
							intent.setClass(context,
									PreferenceSettingActivity.class);
							intent.putExtra("SystemConfigFilter", true);
							context.startActivity(intent);
						} else if (position == 3) {
							context.onSearchRequested();
						} else if (position == 4) {
							intent.setClass(context, KSFamilyListActivity.class);
							context.startActivity(intent);
						} else if (position == 5) {
							intent.setClass(context, KSHelpActivity.class);
							// The help and about screens receive the app's name and icon as a
							// serializable KSApp under the key ksAppInfo.
							final KSApp ksApp = new KSApp();

							ksApp.setAppname(context
									.getString(R.string.app_name));
							ksApp.setAppicon(context.getApplicationInfo().icon);

							final Bundle mBundle = new Bundle();
							mBundle.putSerializable("ksAppInfo", ksApp);
							intent.putExtras(mBundle);
							context.startActivity(intent);
						}else if (position == 6) {// 精品推荐
							intent = new Intent();
							intent.setClass(context, ExchangeListActivity.class);
							context.startActivity(intent);
						} else if (position == 7) {
								intent.setClass(context, KSAboutActivity.class);
								final KSApp ksApp = new KSApp();
						
								ksApp.setAppname(context
										.getString(R.string.app_name));
								ksApp.setPartner(context.getString(R.string.partner));
								ksApp.setAppicon(context.getApplicationInfo().icon);
								ksApp.setDescription(context
										.getString(R.string.app_description));
								ksApp.setDownloadurl(InterfaceConstants.APP_DOWNLOAD_URL);
						
								// Package data is read from the PackageManager once per field; if
								// the lookup fails the name fields fall back to empty strings and
								// the version code stays unset.
								try {
									ksApp.setPackagename(context
											.getPackageManager().getPackageInfo(
													context.getPackageName(), 0).packageName);
									ksApp.setVersionname(context
											.getPackageManager().getPackageInfo(
													context.getPackageName(), 0).versionName);
									ksApp.setVersioncode(context
											.getPackageManager().getPackageInfo(
													context.getPackageName(), 0).versionCode);
								} catch (PackageManager.NameNotFoundException e) {
									ksApp.setPackagename("");
									ksApp.setVersionname("");
								}
						
								final Bundle mBundle = new Bundle();
								mBundle.putSerializable("ksAppInfo", ksApp);
								intent.putExtras(mBundle);
								context.startActivity(intent);
						}
						// Every item, including positions outside the handled range, closes the
						// popup after acting.
						popupWindow.dismiss();
					}
				});

				// Consumes every key on the grid; the menu key closes the popup, so pressing it
				// again while the menu is open hides it.
				menuGrid.setOnKeyListener(new View.OnKeyListener() {

					public boolean onKey(View v, int keyCode, KeyEvent event) {

						switch (keyCode) {
						case KeyEvent.KEYCODE_MENU:
							if (popupWindow != null && popupWindow.isShowing()) {
								popupWindow.dismiss();
							}
							break;
						}
						return true;
					}
				});
				// 创建PopupWindow实例
				popupWindow = new PopupWindow(menuView,
						ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT,
						true);
				// A PopupWindow only dismisses on outside touches and the back key when it has a
				// background, so an empty drawable is set.
				popupWindow.setBackgroundDrawable(new BitmapDrawable());
				// 显示窗口
				popupWindow.showAtLocation((View) context
						.findViewById(R.id.navigation), Gravity.BOTTOM, 0, 0); // 设置layout在PopupWindow中显示的位置
				popupWindow.update();
			}
		});

		// Highlights the tab of the calling screen after the listeners are bound.
		selectMainBar(context);

		// 点击输入框
		TextView searchEdit = (TextView) context
				.findViewById(R.id.searchEditText);
		if (searchEdit != null) {
			searchEdit.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					Log.v(TAG, "invoking search");
					context.onSearchRequested();
				}
			});
		}

		StatisticsUtil.updateCount(context);
		
		// f and p come from the AR preferences: removeAd writes f as "1" after a grant and p as
		// the compressed time of the last check.
		String f = PreferenceSetting.getSharedPreferences(context,
				"AR", "f");
		String p = PreferenceSetting.getSharedPreferences(context,
				"AR", "p");
		
		// 未获得去广告特权或特权已超过三天时显示广告
		if (!"1".equals(f) || p == null || p.trim().length() == 0 || 
				System.currentTimeMillis() - ConvertUtil.UnCompressNumber(p) > 3 * 24 * 60 * 60 * 1000) {
			// The ad is shown unless f is "1" and p is under three days old; 3 * 24 * 60 * 60 *
			// 1000 is 259,200,000 ms, which still fits in an int. Showing an ad resets adflag so
			// the server check below runs.
			adflag = -1;
			
			final RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.FILL_PARENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			RelativeLayout tmpLayout = (RelativeLayout) context
					.findViewById(R.id.ADBottomLayout);
			if (tmpLayout != null) {
				View ret = createADView(context);
				// The ad view fills the layout width and wraps its height.
				tmpLayout.addView(ret, lp);
			} else {
				context.finish();
			}
		}
		
		// Runs the server check whenever no grant has been seen since the last ad display;
		// removeAd itself decides from the stored values whether a request is sent.
		if (adflag == -1) {
			removeAd(context);
		}
	}
	
	/**
	 * Builds the ad view for the app's package id and stores its event handler as the view tag, so
	 * the handler stays reachable for as long as the view is.
	 */
	public static View createADView(Activity activity)
	{
		AdWhirlLayout adView = new AdWhirlLayout(activity,
				KuaishouAdapterData.getAdwhirlID(activity.getPackageName()));
		GmAdWhirlEventHandler eventHandler = new GmAdWhirlEventHandler(
				adView, null);
		adView.setTag(eventHandler);
		return adView;
	}

	/**
	 * Resets all five tabs to their normal drawables and then highlights at most one by the
	 * Activity's class; screens not listed keep every tab plain.
	 */
	public static void selectMainBar(Activity context) {
		tv_index.setBackgroundResource(R.drawable.bar_index);
		tv_more.setBackgroundResource(R.drawable.bar_more);
		tv_favorite.setBackgroundResource(R.drawable.bar_favorite);
		tv_down.setBackgroundResource(R.drawable.bar_down);
		tv_find.setBackgroundResource(R.drawable.bar_find);

		if (context instanceof GuideActivity) {
			tv_index.setBackgroundResource(R.drawable.bar_index_h);
		} else if (context instanceof RecommendActivity || context instanceof WyRecommendDetailTab) {
			tv_find.setBackgroundResource(R.drawable.bar_find_h);
		} else if (context instanceof MyKSActivity) {
			tv_favorite.setBackgroundResource(R.drawable.bar_favorite_h);
		} else if (context instanceof DownloadServiceActivity) {
			tv_down.setBackgroundResource(R.drawable.bar_down_h);
		}
	}

	/**
	 * Both service calls report through callbacks, so the badges are first drawn from the stored
	 * counts, which may be from the previous check, and corrected when a callback posts to
	 * myViewUpdateHandler.
	 */
	public static void checkUpdate(final Activity context) {

		final UserFavoriteService userFavoriteService = UserFavoriteService
				.getInstance();
		userFavoriteService.checkFavorite(
				context.getString(R.string.appcode), context,
				new UserFavoriteService.NavBCallback() {
					public void taskFinished(int count) {
						// A negative count leaves favCount unchanged, e.g. favCount 3 and count -1
						// keep 3, while a count of 5 after 3 raises the sync flag.
						if (count > -1) {
							if (count > favCount) {
								UserFavoriteService.isNeedSync = true;
							}
							
							favCount = count;
						}
						// Only positive counts post an update, so a drop to zero doesn't hide the
						// badge until it is next drawn from favCount.
						if (count > 0) {
							Message m = Message.obtain(myViewUpdateHandler);
							m.what = R.id.v_update_favorite;
							m.obj = context;
							m.arg1 = count;
							m.sendToTarget();
						}
					}
				});
		
		TextView favText = (TextView) context.findViewById(R.id.v_update_favorite);
		if (favText != null) {
			if (favCount > 0) {
				favText.setVisibility(View.VISIBLE);
				if (favCount > 9) {
					favText.setText(favCount+"+");
				} else {
					favText.setText(favCount+"");
				}
			} else {
				favText.setVisibility(View.GONE);
			}
		}

		final UserMessageService userMessageService = UserMessageService
				.getInstance();
		userMessageService.poll(context, new UserMessageService.NavBCallback() {
			public void taskFinished(int count) {
				if (count > 0) {
					Message m = Message.obtain(myViewUpdateHandler);
					m.what = R.id.v_update_message;
					m.obj = context;
					m.arg1 = count;
					m.sendToTarget();
				}
				// messageCount takes every result, negatives included; with a negative count the
				// check below leaves the badge's visibility as it was.
				messageCount = count;
			}
		});

		TextView messageCountTextView = (TextView) context
				.findViewById(R.id.v_update_message);
		
		if (messageCountTextView != null && messageCount > 0) {
			messageCountTextView.setVisibility(View.VISIBLE);
		} else if (messageCountTextView != null && messageCount == 0) {
			messageCountTextView.setVisibility(View.GONE);
		}
	}

	/**
	 * Builds one row per menu name, pairing the icon and label under the keys that SimpleAdapter
	 * maps onto item_image and item_text in item_menu.
	 */
	static ListAdapter getMenuAdapter(String[] menuNameArray,
			int[] menuImageArray, Activity context) {
		final ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < menuNameArray.length; i++) {
			final HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("itemImage", menuImageArray[i]);
			map.put("itemText", menuNameArray[i]);
			data.add(map);
		}

		return new SimpleAdapter(context, data,
				R.layout.item_menu,
				new String[] { "itemImage", "itemText" }, new int[] {
						R.id.item_image, R.id.item_text });
	}
	
	/**
	 * Sends a request only when f or p is missing or blank and p is absent or at least three days
	 * old. Example: after a refusal only p is written, so f stays empty and p is fresh, and no new
	 * request goes out for three days; after a grant both are written and no request is sent
	 * again.
	 */
	private static void removeAd(final Context context) {
		String f = PreferenceSetting.getSharedPreferences(context,
				"AR", "f");
		String p = PreferenceSetting.getSharedPreferences(context,
				"AR", "p");
		
		if ((f == null || f.trim().length() == 0 || p == null ||
				p.trim().length() == 0) && (p == null || System.currentTimeMillis() - 
				ConvertUtil.UnCompressNumber(p) >= 3 * 24 * 60 * 60 * 1000)) {
			// The network call runs on its own thread; view changes go back through handler, and
			// any exception, including a failed parse, ends the thread silently with nothing
			// stored.
			final Thread t = new Thread(new Runnable() {

				public void run() {
					try {
						// If no active info is available the token stays empty in the request.
						String token = "";
						
						JSONObject jo = AppActiveUtil.getActiveInfo(context);
						if (jo != null) {
							token = jo.getString("token");
						}
						
						String inviteurl = "http://ads.example/ksapps/kslog/i.jsp?appCode={packageName}&token={token}";
						// The placeholders are replaced with the package name and the token.
						inviteurl = StringUtil.replace(inviteurl, "{packageName}", 
								context.getPackageName());
						inviteurl = StringUtil.replace(inviteurl, "{token}", token);
						Log.v(TAG, "checking ad removal for " + context.getPackageName());
						String jsonString = KSHttpClient.getStringFromGet(inviteurl);
						if(jsonString != null){
							JSONObject jsonObject = new JSONObject(jsonString);
							// adflag is written from this thread and read by the next setup call;
							// only 1 counts as a grant.
							adflag = jsonObject.getInt("i");
							if (adflag == 1) {
								PreferenceSetting.setSharedPreferences(context,
										"AR", "f", String.valueOf(adflag));
								PreferenceSetting.setSharedPreferences(context,
										"AR", "p", ConvertUtil.CompressNumber(System.currentTimeMillis(), 6));
								
								Message m = Message.obtain(handler);
								m.what = R.id.ADBottomLayout;
								m.obj = context;
								m.sendToTarget();
							} else {
								// Any other answer only stamps p, which postpones the next check
								// for three days while f stays unset.
								PreferenceSetting.setSharedPreferences(context,
										"AR", "p", ConvertUtil.CompressNumber(System.currentTimeMillis(), 6));
							}
						}
					}catch (Exception e) {
					}
				}
			});
			t.start();
		}		
	}
}
