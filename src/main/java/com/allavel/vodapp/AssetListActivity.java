/*
 * Shows a paged list of video assets fetched as XML from a query URL passed in the launching
 * intent, with year, origin and category filters and a vertical seek bar for jumping to a page.
 * getData moves the page counters and builds the filtered URL on a worker thread, then calls parse
 * and posts the resulting AssetList to myViewUpdateHandler. That handler inserts, appends or
 * replaces adapter rows on the UI thread, then recomputes the status text and the seek bar range.
 * The adapter holds a contiguous window of pages, PrePage through NextPage, and currPage is the
 * page last requested or shown. isLock is set by getData and cleared by the handler after every
 * message, so new loads are gated. RefreshHandler runs delayed messages that shift, hide and
 * re-enable the seek bar after touches.
 */
package com.allavel.vodapp;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AppActiveUtil;
import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.DateUtil;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.SiteConfigs;
import com.allavel.common.StatisticsUtil;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigService;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VerticalSeekBar;
import com.allavel.user.UserService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

/*
 * 影片列表展示类
 * */
public class AssetListActivity extends ListActivity {

	private static String TAG = "AssetListActivity";

	/**
	 * Self reference for use inside the anonymous listeners and handlers, where this means the
	 * inner object.
	 */
	private AssetListActivity _context;

	private ProgressDialog v_ProgressDialog = null;

	/**
	 * Shared loader from AsyncImageLoader.instance(), used by AssetAdapter.getView for row images.
	 */
	private AsyncImageLoader asyncImageLoader = null;

	/**
	 * Base query taken from the "listurl" extra; getData never changes it, only copies it and
	 * appends filters and an offset to the copy.
	 */
	private String listUrl = null;

	/**
	 * From the "onlyepisodes" extra. It selects the episode row layout, hides the filter bar,
	 * starts loading in onStart, suppresses the options menu and the back-press confirmation, and
	 * changes what a row click sends.
	 */
	private boolean onlyEpisodes = false;

	/**
	 * Total hits reported by the last parsed page; totalpage, the status range and the seek bar
	 * maximum derive from it.
	 */
	private int totalResultCount = 0;

	/**
	 * Fetched lazily on the worker thread in getData; while it stays null every load ends as
	 * MSG_NETWORK_PROBLEM.
	 */
	private SystemConfigs systemConfigs = null;

	private ServiceConnection mConnection = null;

	private boolean mIsBound = false;

	/**
	 * These four codes name the kind of load passed to getData and the what of messages to
	 * myViewUpdateHandler. RefreshHandler reuses three of them as keys for its own seek-bar
	 * timers.
	 */
	private final int MSG_NEXTLIST = 1;

	private final int MSG_PRELIST = -1;

	private final int MSG_REFRESH_LIST = 0;

	private final int MSG_NETWORK_PROBLEM = 2;

	private VerticalSeekBar verticalSeekBar = null;

	/**
	 * Page count rounded up: 45 results at 20 per page gives (45 + 19) / 20 = 3.
	 */
	private int totalpage = 0;

	/**
	 * Default only; onCreate overwrites it from R.string.pageSize.
	 */
	private int pageSize = 20;

	/**
	 * 1-based page number; stays 0 until a load moves it.
	 */
	private int currPage = 0;

	/**
	 * PrePage and NextPage bound the pages held in the adapter. Starting at 1 and 0 makes the
	 * first MSG_NEXTLIST fetch page 1 and leaves the window at 1..1.
	 */
	private int PrePage = 1;

	private int NextPage = 0;

	/**
	 * Set when a refresh replaced the list with a page outside the window. While it is true,
	 * onScroll won't flag the top row, so the refresh's own scroll to the top doesn't trigger a
	 * previous-page load.
	 */
	private boolean isRefresh = false;

	/**
	 * True from getData until myViewUpdateHandler finishes a message. Scroll, drag and onResume
	 * loads check it, and seek bar moves don't change currPage while it is set.
	 */
	private boolean isLock = false;

	/**
	 * True when the finger moved down the screen since ACTION_DOWN, i.e. the drag pulls toward
	 * earlier rows.
	 */
	private boolean isUp = false;

	private float downY = 0;

	/**
	 * Seek bar is hidden at or below this many pages; each handler pass rereads
	 * R.string.min_total_seek_pages and keeps the old value if parsing fails.
	 */
	private int minTotalPages = 5;

	/**
	 * 0 means no year filter.
	 */
	private int year = 0;

	/**
	 * Position chosen in the origin spinner, appended as origintype; 0 adds no filter.
	 */
	private int origintype = 0;

	/**
	 * Id of the worker whose result may still be shown; each getData call replaces it, so results
	 * from older workers are dropped.
	 */
	private long validDataThreadId = -1;

	private String assettype = null;

	private Date nowDate = new Date();

	/**
	 * Label chosen in the category spinner. Empty, the placeholder label, or the rating label
	 * don't add a category query.
	 */
	private String category = "";

	/**
	 * Back presses since the last onResume; static, so it is shared by all instances.
	 */
	private static int eventRepeatCount = 0;

	private View footer = null;

	/**
	 * Kind of the last next or previous load, replayed by the footer retry button; 99 means none
	 * yet.
	 */
	private int itemType = 99;

	/**
	 * Applies the outcome of a load on the UI thread. Each case adjusts rows first; the shared
	 * tail then sets the status range, seek bar and lock for every message kind.
	 */
	Handler myViewUpdateHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {

			AssetAdapter adapter = (AssetAdapter) getListAdapter();
			TextView statusView = (TextView) findViewById(R.id.Status);
			findViewById(R.id.statusLayout).setVisibility(View.VISIBLE);

			ProgressBar pb = (ProgressBar) findViewById(R.id.statusProgress);
			pb.setVisibility(View.GONE);

			TextView loadingView = (TextView) findViewById(R.id.Loading);
			loadingView.setText("第" + currPage + "页 ");

			// 初始化滚动条
			verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);
			// obj is null for network failures and for a refresh of a page already held.
			AssetList tmpAssetList = (AssetList) msg.obj;

			int start = 0;

			switch (msg.what) {
			case MSG_PRELIST:

				if (tmpAssetList != null) {
					totalResultCount = tmpAssetList.getTotalResultCount();
					// Inserting from last to first at index 0 keeps page order: for rows a,b,c, c
					// goes in, then b before it, then a before b.
					for (int i = tmpAssetList.getCurrentItemCount() - 1; i >= 0; i--) {
						adapter.insert(new SimpleVideoAsset(tmpAssetList
								.get(i), getApplication()), 0);
					}
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();

				getListView().setSelection(pageSize - 1);// 前一页定位到上一页的最底部

				break;
			case MSG_REFRESH_LIST:
				// Check whether this page has been in list, don't get data
				// again
				if ((currPage >= PrePage) && (currPage <= NextPage)) {
					start = (currPage - PrePage) * pageSize;
					getListView().setSelection(start);
					break;
				} else {
					// Outside the window the list restarts as the single page currPage.
					isRefresh = true;
					PrePage = currPage;
					NextPage = currPage;
				}

				statusView.setText(R.string.redata);

				totalResultCount = 0;
				// The rows are cleared before refilling, so the new page replaces everything held.
				adapter.clear();
				if (tmpAssetList != null) {
					totalResultCount = tmpAssetList.getTotalResultCount();
					for (int i = 0; i < tmpAssetList.getCurrentItemCount(); i++) {
						adapter.add(new SimpleVideoAsset(
								tmpAssetList.get(i), getApplication()));
					}
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();

				if (isRefresh) {
					if (getListView().getFirstVisiblePosition() != 0) {
						getListView().setSelection(0);
					}
				}

				break;
			case MSG_NEXTLIST:

				if (tmpAssetList != null) {
					totalResultCount = tmpAssetList.getTotalResultCount();
					for (int i = 0; i < tmpAssetList.getCurrentItemCount(); i++) {
						adapter.add(new SimpleVideoAsset(
								tmpAssetList.get(i), getApplication()));
					}
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();

				break;
			case MSG_NETWORK_PROBLEM:
				// 网络失败
				if (getListAdapter().getCount() == 0) {
					findViewById(R.id.moreData)
							.setVisibility(View.VISIBLE);
				}

				Toast.makeText(AssetListActivity.this,
						getString(R.string.network_problem), Toast.LENGTH_SHORT)
						.show();
				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);

				// The list count includes the blank header and the footer, so more than 2 means at
				// least one asset row is shown beside the retry button.
				if (getListView().getCount() > 2) {
					footer.findViewById(R.id.btnredata).setVisibility(
							View.VISIBLE);
				}

				break;
			}

			if (msg.what != MSG_NETWORK_PROBLEM) {
				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);// 列表底部的加载图标
				// 刷新
				footer.findViewById(R.id.btnredata).setVisibility(View.GONE);
			}

			// 调整PrePage
			// A failed first load leaves currPage at 0; PrePage stays 1, where its retry starts.
			PrePage = (PrePage) > currPage && currPage > 0 ? currPage : PrePage;

			// Range text from the window: pages 2..4, 20 per page and 70 results give start 21 and
			// end min(80, 70) = 70, shown as 21-70/70.
			start = (PrePage - 1) * pageSize + 1;
			int end = 0;

			if (NextPage * pageSize > totalResultCount) {
				end = totalResultCount;
			} else {
				end = NextPage * pageSize;
			}

			statusView.setText("已加载" + start + "-" + end + "/"
					+ totalResultCount + "条资源。");

			if (adapter.getCount() == 0) {
				statusView.setText(R.string.nodata);
				statusView.setText(_context.getString(R.string.nodata));
			}

			// 设置滚动条
			mRedrawHandler.sleep(1000);
			totalpage = (totalResultCount + pageSize - 1) / pageSize;

			verticalSeekBar.setMax(totalpage);

			// The bar runs inverted: page 1 of 5 sets progress 4, and onProgressChanged maps
			// progress back with totalpage - progress.
			verticalSeekBar.setProgress(totalpage - currPage);

			// Unlocking here, after rows and counters are settled, lets the next scroll, drag or
			// retry start a load.
			isLock = false;
			Message m = Message.obtain(updateHandlerPage);
			m.sendToTarget();

			if (onlyEpisodes == false) {
				// 如果滚动控件消失了，从新显示
				if (verticalSeekBar.getVisibility() == View.GONE
						&& totalpage > 1) {
					verticalSeekBar.setVisibility(View.VISIBLE);
					mRedrawHandler.sleep(1000);
				}
			}

			try {
				minTotalPages = Integer.parseInt(getString(R.string.min_total_seek_pages));
			} catch (Exception e) {
				Log.v(TAG, "min_total_seek_pageis wrong");
			}

			// 如果总页数少于5页 取消滚动控件
			if (verticalSeekBar.getVisibility() == View.VISIBLE
					&& totalpage <= minTotalPages) {
				verticalSeekBar.setVisibility(View.GONE);
			}

			super.handleMessage(msg);

		}
	};

	/**
	 * Rewrites the page label from currPage; the seek bar posts to it while dragging so the label
	 * follows the thumb.
	 */
	Handler updateHandlerPage = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			TextView loadingView = (TextView) findViewById(R.id.Loading);
			loadingView.setText("第" + currPage + "页 ");
		}
	};

	/**
	 * items is the list passed to ArrayAdapter, which keeps and mutates that list, so insert, add
	 * and clear through the adapter are seen by items.get.
	 */
	private class AssetAdapter extends ArrayAdapter<SimpleVideoAsset> {

		private ArrayList<SimpleVideoAsset> items;

		public AssetAdapter(Context context, int textViewResourceId,
				ArrayList<SimpleVideoAsset> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled rows are reused as they are. onlyEpisodes is fixed after onCreate, so a
			// recycled row always has the layout this branch would choose.
			View v = convertView;
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				if (onlyEpisodes) {
					v = vi.inflate(R.layout.episodeassetrow, null);
				} else {
					v = vi.inflate(R.layout.assetrow, null);
				}
			}

			SimpleVideoAsset asset = items.get(position);
			if (asset != null) {

				ImageView imageView = (ImageView) v
						.findViewById(R.id.assetImage);
				if (imageView != null) {
					// The placeholder is set first so a recycled row doesn't keep the previous
					// asset's picture while the new one loads.
					imageView.setImageResource(R.drawable.loading90_50);
					// 为异步请求图像设置预加载位图
					imageView.setTag(asset.getBigImageUrl()); // 使用URL作为组件唯一标识符
					Bitmap cachedImage = asyncImageLoader.loadBitmap(asset
							.getBigImageUrl(), new AsyncImageLoader.ImageCallback1() {
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl) {
							ImageView imageViewByTag = (ImageView) getListView()
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageBitmap(imageBitmap);
							}
						}
					});
					// A non-null return is shown at once; the callback above covers a later
					// delivery.
					if (cachedImage != null) {
						imageView.setImageBitmap(cachedImage);
					}
				}

				TextView tt = (TextView) v.findViewById(R.id.toptext);
				if (tt != null) {
					String assetName = asset.getDisplayName();
					tt.setText(assetName);
				}

				if (onlyEpisodes == false) {
					// category and origin
					TextView categoryt = (TextView) v
							.findViewById(R.id.categorytext);
					if (categoryt != null) {
						// Origin and category are joined by two spaces, or the category stands
						// alone when the origin is null or empty.
						String categoryText = asset.getOrigin();
						if (categoryText == null || categoryText.equals("")) {
							categoryText = asset.getCategory();

						} else {
							categoryText = categoryText + "  "
									+ asset.getCategory();
						}
						categoryt.setText(categoryText);
					}

					TextView bt = (TextView) v.findViewById(R.id.bottomtext);
					if (bt != null) {
						// The vote shows as a truncated percentage: 0.756 becomes 75.6 and then
						// 75%. Votes of 0.6 and up use the good color, 0 up to 0.6 the bad color,
						// and negative votes show a dash.
						if (asset.getAssetIdX() == 0) {
							String voteString = "-";
							if (asset.getVote() >= 0.6) {
								voteString = (new Double(asset.getVote() * 100))
										.intValue()
										+ "" + "%";
								bt.setTextColor(getResources().getColor(
										R.color.good_vote_color));
							} else if (asset.getVote() >= 0) {
								voteString = (new Double(asset.getVote() * 100))
										.intValue()
										+ "" + "%";
								bt.setTextColor(getResources().getColor(
										R.color.bad_vote_color));
							} else {
								bt.setTextColor(getResources().getColor(
										R.drawable.white));
							}
							bt.setText(voteString);
						}
					}

					TextView total = (TextView) v
							.findViewById(R.id.assetTotal);

					String totalStr = "";
					// Types "11", "13" and "16" fill a template picked by getFinished (0, 2, or
					// anything else) with getTotal. Type "12" fills its template with getShowTime.
					// Any other type shows an empty line.
					if (total != null
							&& !"10".equals(asset.getAssetType())) {
						total.setVisibility(View.VISIBLE);
						
						if ("11".equals(asset.getAssetType())
								|| "13".equals(asset.getAssetType())
								|| "16".equals(asset.getAssetType())) {
							
							String msg = "";
							
							if (asset.getFinished() == 0) {
								msg = getString(R.string.no_finished);
							} else if (asset.getFinished() == 2) {
								msg = getString(R.string.lacked);
							} else {
								msg = getString(R.string.finished);
							}
							
							totalStr = StringUtil.replace(msg, "{total}", String.valueOf(asset.getTotal()));
							
						} else if ("12".equals(asset.getAssetType())) {
							totalStr = getString(R.string.last_term);
							totalStr = StringUtil.replace(totalStr, "{total}", String.valueOf(asset.getShowTime()));
						}

						total.setText(totalStr);
					}

				}
			}

			return v;
		}

	}

	/**
	 * Reused for each spinner in initFilterSelector, so it ends holding the category adapter.
	 */
	protected ArrayAdapter<CharSequence> mAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The dialog is shown and dismissed inside this one call, before any data loads.
		v_ProgressDialog = ProgressDialog.show(this, "Please wait...",
				"Retrieving data ...", true);

		super.onCreate(savedInstanceState);

		_context = this;

		asyncImageLoader = AsyncImageLoader.instance();

		setContentView(R.layout.assetlist_activity);

		Log.v(TAG, "onCreate");

		listUrl = getIntent().getStringExtra("listurl");

		onlyEpisodes = getIntent().getBooleanExtra("onlyepisodes", false);

		assettype = getIntent().getStringExtra("assettype");
		// Type "12" hides the year spinner and type "10" hides the history button.
		if ("12".equals(assettype)) {
			findViewById(R.id.yearSelect).setVisibility(View.GONE);
		}
		if ("10".equals(assettype)) {
			findViewById(R.id.history_button).setVisibility(View.GONE);
		}

		Button historyButton = (Button) findViewById(R.id.history_button);
		// Opens MyKSActivity at index 1 with this list's assettype; FLAG_ACTIVITY_CLEAR_TOP reuses
		// an existing instance and drops the screens above it.
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent();
				intent.setClass(_context, MyKSActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("index", 1);
				intent.putExtra("assettype", assettype);
				_context.startActivity(intent);
			}
		});

		if (onlyEpisodes) {
			LinearLayout filterLayout = (LinearLayout) findViewById(R.id.assetListFilter);
			filterLayout.setVisibility(View.GONE);
		}

		// 加载更多
		Button moreDataButton = (Button) findViewById(R.id.moreData);
		moreDataButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getData(MSG_NEXTLIST);
			}
		});

		TextView statusView = (TextView) findViewById(R.id.Status);
		if (statusView != null) {
			statusView.setText(getString(R.string.retrieving));
		}

		// 列表底部的 加载提示
		footer = View.inflate(this, R.layout.listfooter, null);

		// A blank header takes list position 0; the footer alone shows the loading and retry row.
		getListView().addHeaderView(new View(this), null, false);
		getListView().setHeaderDividersEnabled(false);
		getListView().setFooterDividersEnabled(false);
		getListView().addFooterView(footer, null, false);

		// btnredata
		// getData
		Button btnredata = (Button) footer.findViewById(R.id.btnredata);
		btnredata.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Refresh loads never set itemType, so retry replays the last next or previous
				// page load and does nothing before one.
				if (itemType != 99) {
					getData(itemType);
				}
			}
		});

		// The header and footer are added before this call; on older platform versions a list
		// accepts them only before its adapter is set.
		setListAdapter(new AssetAdapter(this, R.layout.assetrow,
				new ArrayList<SimpleVideoAsset>()));

		initFilterSelector();

		getListView().setTextFilterEnabled(true);

		v_ProgressDialog.dismiss();

		verticalSeekBar = (VerticalSeekBar) findViewById(R.id.verticalSeekBar);

		verticalSeekBar.setOnSeekBarChangeListener(onSeekBarChange);

		getListView().setOnScrollListener(onScrollListener);

		getListView().setOnTouchListener(onTouchListener);

		pageSize = Integer.parseInt(getString(R.string.pageSize));
	}

	@Override
	public void onStart() {

		Log.v(TAG, "onStart()");
		
		Log.v(TAG, "onStart onlyEpisodes = " + onlyEpisodes);

		if (onlyEpisodes) {
			getData(MSG_NEXTLIST);
		}

		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.v(TAG, "onResume()");
		// Resetting here makes the back-press confirmation apply again each time the screen
		// returns.
		eventRepeatCount = 0;
		// Loads page 1 when nothing is shown yet and no load runs (an episode list's onStart starts
		// one), e.g. on first start or after a failed load.
		if ((getListAdapter() == null || getListAdapter().getCount() == 0) && isLock == false) {
			getData(MSG_NEXTLIST);
		}
		UserService.autologin(_context);
		
		// 检查升级
		NavigationBar.checkUpdate(this);

		super.onResume();
	}

	void doBindService() {
		if (bindService(new Intent(this, SystemConfigService.class),
				mConnection, Context.BIND_AUTO_CREATE)) {
			Log.v(TAG, "succeeding in binding service");
		} else {
			Log.v(TAG, "failed in binding service");
		}
		mIsBound = true;
	}

	void doUnbindService() {
		if (mIsBound) {
			// Detach our existing connection.
			unbindService(mConnection);
			mIsBound = false;
		}
	}

	/**
	 * The UI-thread part shows the indicator, records itemType and takes the lock before the
	 * worker starts. The worker moves the page counters, builds the URL, fetches and posts the
	 * result. Counters written on the worker are read later by the UI thread.
	 */
	protected synchronized void getData(final int item) {

		Log.v(TAG, "refresh/initialDataThreadId" + String.valueOf(item) + "/"
				+ validDataThreadId);

		// 列表中加载更多的按钮隐藏
		findViewById(R.id.moreData).setVisibility(View.GONE);

		// 显示列表底部的loading图标
		if (item != MSG_REFRESH_LIST) {
			footer.findViewById(R.id.listLoading).setVisibility(View.VISIBLE);
			itemType = item;
		} else {
			ProgressBar pb = (ProgressBar) findViewById(R.id.statusProgress);
			pb.setVisibility(View.VISIBLE);
			TextView loadingView = (TextView) findViewById(R.id.Loading);
			loadingView.setText(getString(R.string.getdata));
		}

		// 互斥锁, taken before the worker starts so a second scroll or drag can't start another load
		isLock = true;
		Thread t = new Thread() {
			public void run() {

				String parseUrl = listUrl;

				// 增加过虑
				if (year > 0) {
					if (!"12".equals(assettype)) {
						parseUrl += "&fq=year%3A" + year;
					} else {
						parseUrl += "&fq="
								+ URLEncoder.encode("lastmodifytimestamp:["
										+ DateUtil.getDate("" + year
												+ "-01-01").getTime()
										+ " TO "
										+ DateUtil.getDate(year + "-12-31")
												.getTime() + "]");
					}
				}
				if (origintype > 0) {
					parseUrl += "&fq=origintype%3A" + origintype;
				}

				// The rating label adds a vote filter of 0.8 and up. Any other real label swaps
				// the match-all text q=*%3A* for a category query; for label X the query becomes
				// q=category%3A followed by "(X)" encoded as UTF-8.
				if ("好评".equals(category)) {
					parseUrl += "&fq=vote%3A[0.8+TO+*]";
				}

				// category%3ABBC
				if (!"分类".equals(category) && !"".equals(category.trim())
						&& !"好评".equals(category)) {
					// 需要转码
					parseUrl = StringUtil.replace(parseUrl, "q=*%3A*", "q="
							+ "category%3A"
							+ StringUtil.urlEncode("(" + category + ")",
									"UTF-8"));
				}

				// Cleared here so top-of-list detection works again once this load's rows arrive.
				isRefresh = false;
				// 初始化
				if (item == MSG_PRELIST) {
					PrePage -= 1;
					currPage = PrePage;
				} else if (item == MSG_NEXTLIST) {
					NextPage += 1;
					currPage = NextPage;
				} else if (item == MSG_REFRESH_LIST) {
					Log.v(TAG, "currPage=" + currPage + ",Prepage=" + PrePage
							+ ",NextPage=" + NextPage);
					// Check whether this page has been in list, don't get data
					// again
					if ((currPage >= PrePage) && (currPage <= NextPage)) {
						Message m = Message.obtain(myViewUpdateHandler);
						m.what = item;
						m.sendToTarget();
						return;
					}
				}

				if (pageSize == 0) {
					pageSize = Integer.parseInt(getString(R.string.pageSize));
				}

				// The offset replaces start=0 in the URL: page 3 at 20 per page gives start=40. A
				// URL without start=0 keeps its own start.
				int currentCount = (currPage - 1) * pageSize;

				parseUrl = parseUrl.replace("start=0", "start=" + currentCount);

				Log.v("===============", "parseUrl=" + parseUrl);

				SiteConfigs siteConfigs = null;
				if (systemConfigs == null) {
					systemConfigs = SystemConfigs
							.instance(getApplication());

					// On failure the counter moved above is rolled back, so the window still
					// matches the adapter and a retry asks for the same page: NextPage 3 became 4
					// and returns to 3.
					if (systemConfigs == null) {
						Message m = Message.obtain(myViewUpdateHandler);
						m.what = MSG_NETWORK_PROBLEM;
						if (item == MSG_PRELIST) {
							PrePage += 1;
							currPage = PrePage;
						} else if (item == MSG_NEXTLIST) {
							NextPage -= 1;
							currPage = NextPage;
						}
						m.sendToTarget();
						return;
					}
				}

				siteConfigs = systemConfigs.getSiteConfigs();

				if (siteConfigs != null) {
					parseUrl += "&"
							+ siteConfigs
									.getDownloadSourcesQueryString(getApplication());
				} else {
					Log.v(TAG, "SiteConfigs is null");
				}

				// Kept for the episode screen; it lacks the parameters that parse adds afterwards.
				filteredListUrl = parseUrl;

				AssetList tmpAssetList = parse(parseUrl);

				if (tmpAssetList == null) {
					Message m = Message.obtain(myViewUpdateHandler);
					m.what = MSG_NETWORK_PROBLEM;
					if (item == MSG_PRELIST) {
						PrePage += 1;
						currPage = PrePage;
					} else if (item == MSG_NEXTLIST) {
						NextPage -= 1;
						currPage = NextPage;
					}
					m.sendToTarget();
				} else {
					// Only the newest worker posts its result, so a fast second request wins over
					// a slower first one. Failures above are posted whatever the id.
					if (validDataThreadId == this.getId()) {

						// update statistics count
						StatisticsUtil.updateCount(_context);

						Message m = Message.obtain(myViewUpdateHandler);
						m.what = item;
						m.obj = tmpAssetList;
						m.sendToTarget();
					}
				}
			};
		};
		// The id is recorded before start, so the worker's check passes unless a later getData
		// call replaced it.
		validDataThreadId = t.getId();
		Log.v(TAG, "Change DataThreadId to " + validDataThreadId);
		t.start();
	}

	@Override
	protected void onDestroy() {
		Log.i(TAG, "Stop looping the child thread's message queue");

		doUnbindService();

		super.onDestroy();
	}

	/**
	 * Adds partner, package name and a stored "s" value to the URL, then SAX-parses the response
	 * into a fresh AssetList through AssetListSaxHandler. A null stream or any exception returns
	 * null, which getData treats as a network failure.
	 */
	public AssetList parse(String assetsListUrl) {

		AssetList results = new AssetList();
		AssetListSaxHandler saxHandler = new AssetListSaxHandler(this, results);

		assetsListUrl = assetsListUrl + "&partner="
				+ getString(R.string.partner) + "&packagename="
				+ getPackageName() + "&s="
				+ PreferenceSetting.getSharedPreferences(getApplication(),
						AppActiveUtil.ACTIVEINFO_KEY, new String(AppActiveUtil.S));
		InputStream inputStream = null;
		try {
			inputStream = KSHttpClient.getStreamFromGet(assetsListUrl);
			if (inputStream == null) {
				throw new IOException("inputStream is null:" + assetsListUrl);
			}
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// 禁止解析外部实体
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

			SAXParser sp = spf.newSAXParser();

			sp.parse(inputStream, saxHandler);
		} catch (Exception e) {
			e.printStackTrace();
			results = null;
		}

		return results;

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		// Position 0 is the blank header, so the adapter index is one less; header and footer were
		// added as non-selectable.
		position -= 1;
		Log.v("AssetListActivity", "Starting AssetActivity at position"
				+ position);
		SimpleVideoAsset asset = ((AssetAdapter) getListAdapter())
				.getItem(position);
		Intent intent = new Intent();

		if (onlyEpisodes) {
			// An episode list passes every key in the adapter plus paging state and the query, so
			// the next screen can step through them. Its currPage is the last page held, from which
			// a step past the end counts.
			String[] assetKeys = new String[((AssetAdapter) getListAdapter())
					.getCount()];
			for (int i = 0; i < ((AssetAdapter) getListAdapter()).getCount(); i++) {
				assetKeys[i] = ((AssetAdapter) getListAdapter()).getItem(i)
						.getAssetKey();
			}
			intent.setClass(this, EpisodeAssetActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("assetKeys", assetKeys);
			intent.putExtra("currPage", NextPage);
			intent.putExtra("totalPage", totalpage);
			intent.putExtra("listUrl", filteredListUrl);
		} else {
			// MovieAsset or EpisodeAsset

			if (asset.getAssetType().equals("10")) {
				intent.setClass(this, EpisodeAssetActivity.class);
			} else {
				intent.setClass(this, MovieAssetActivity.class);
			}

		}

		intent.putExtra("assetKey", asset.getAssetKey());
		intent.putExtra("assetType", asset.getAssetType());
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		// Episode lists get no menu; others get the refresh entry handled in
		// onOptionsItemSelected.
		if (!onlyEpisodes) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.assetlistmenu, menu);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		int itemId = item.getItemId();
		switch (itemId) {
		case R.id.menu_refresh:
			refreshListener.onClick(getListView());
			result = true;
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);

		return true;
	}

	/**
	 * Asks for page 1. If page 1 is still held it just scrolls there; otherwise the list is
	 * cleared and reloaded from page 1.
	 */
	View.OnClickListener refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			currPage = 1;
			getData(MSG_REFRESH_LIST);
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Fills the three filter spinners and wires their listeners. A changed selection resets to
	 * page 1 and reloads; a callback that repeats the current value does nothing.
	 */
	private void initFilterSelector() {

		Spinner spinnerYear = (Spinner) findViewById(R.id.yearSelect);
		// 获取当前年份
		int currYear = Integer
				.valueOf(getString(R.string.system_current_year));
		// 创建一个数组适配器
		String[] items = new String[6];
		// Entry 0 is the placeholder and entries 1..5 are the current-year resource counting down,
		// currYear + 1 - i.
		for (int i = 0; i <= 5; i++) {
			if (i == 0) {
				items[i] = "年份";
			} else {
				items[i] = String.valueOf(currYear + 1 - i);
			}
		}

		mAdapter = new ArrayAdapter<CharSequence>(this,
				R.drawable.drop_list_hover, items);

		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAdapter.setDropDownViewResource(R.drawable.drop_list_ys);
		spinnerYear.setAdapter(mAdapter);

		Spinner spinnerOrigin = (Spinner) findViewById(R.id.originSelect);
		mAdapter = ArrayAdapter.createFromResource(this, R.array.originArr,
				R.drawable.drop_list_hover);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAdapter.setDropDownViewResource(R.drawable.drop_list_ys);
		spinnerOrigin.setAdapter(mAdapter);

		Spinner spinnerCategory = (Spinner) findViewById(R.id.categorySelect);
		
		// The category list depends on assettype, with a default array for other types.
		int categoryResID = R.array.category;
		// 加上电视节目
		if ("12".equals(assettype)) {
			categoryResID = R.array.category_zongyi;
		} else if ("16".equals(assettype)) {
			categoryResID = R.array.category_jishi;
		// 加上电视剧
		} else if ("11".equals(assettype)) {
			categoryResID = R.array.category_series;
		// 加上动漫
		} else if ("13".equals(assettype)) {
			categoryResID = R.array.category_cartoon;
		}
		
		mAdapter = ArrayAdapter.createFromResource(this, categoryResID,
				R.drawable.drop_list_hover);
		mAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mAdapter.setDropDownViewResource(R.drawable.drop_list_ys);
		spinnerCategory.setAdapter(mAdapter);

		spinnerYear
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Spinner spinner = (Spinner) parent;

						// The item id equals the position. On the first callback, position 0 with
						// year 0 passes the first test, but the second test (0 == 0) clears
						// changed, so nothing reloads.
						int selectedId = (int) spinner.getSelectedItemId();
						boolean changed = false;
						if ((currYear + 1 - selectedId) != year) {
							changed = true;
						}

						if (selectedId == year) {
							changed = false;
						}

						// Position p maps to year currYear + 1 - p, so p = 1 is the current year
						// itself.
						if (selectedId == 0) {
							year = 0;
						} else {
							year = currYear + 1 - selectedId;
						}

						if (changed) {
							Log.v(TAG, "Year filter!!!");
							// PrePage 2 with currPage 1 puts page 1 outside the held window, so
							// getData(MSG_REFRESH_LIST) clears and reloads instead of scrolling.
							PrePage = 2;
							currPage = 1;
							getData(MSG_REFRESH_LIST);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		spinnerOrigin
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {
						Spinner spinner = (Spinner) parent;
						int selectedId = (int) spinner.getSelectedItemId();

						boolean changed = false;
						// Position 0 matches the initial origintype 0, so the first callback
						// doesn't reload.
						if (selectedId != origintype) {
							changed = true;
						}
						origintype = selectedId;

						if (changed) {
							Log.v(TAG, "Origintype filter!!!");
							PrePage = 2;
							currPage = 1;
							getData(MSG_REFRESH_LIST);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}
				});

		spinnerCategory
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int position, long id) {

						Spinner spinner = (Spinner) parent;
						String selectValue = spinner.getSelectedItem()
								.toString();

						boolean changed = false;

						// An empty category counts as the placeholder, so an initial selection
						// equal to the placeholder label isn't a change.
						if (category == null || category.trim().length() == 0) {
							category = "分类";
						}

						if (!category.equals(selectValue)) {
							changed = true;
						}

						category = selectValue;
						if (changed) {
							Log.v(TAG, "Category filter!!!");
							PrePage = 2;
							currPage = 1;
							getData(MSG_REFRESH_LIST);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

				});

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean eventConsumed;
		// Back on a non-episode list needs two presses: the first shows a toast and is consumed,
		// later ones go to the platform until onResume resets the count.
		if ((onlyEpisodes == true) || (keyCode != KeyEvent.KEYCODE_BACK)) {
			eventConsumed = super.onKeyDown(keyCode, event);
		} else if (eventRepeatCount == 0) {
			eventRepeatCount = 1;
			Toast.makeText(this, "再按一次返回程序退出。", Toast.LENGTH_SHORT).show();
			eventConsumed = true;
		} else {
			eventConsumed = super.onKeyDown(keyCode, event);
		}

		return eventConsumed;
	}

	// 根据设置重绘滚动条
	RefreshHandler mRedrawHandler = new RefreshHandler();

	/**
	 * Maps the inverted progress to a page: with 5 pages, progress 0 is page 5 and progress 5 is
	 * clamped to 4, which is page 1, so currPage never drops to 0.
	 */
	VerticalSeekBar.OnSeekBarChangeListener onSeekBarChange = new VerticalSeekBar.OnSeekBarChangeListener() {

		@Override
		public void onProgressChanged(VerticalSeekBar verticalSeekBar,
				int progress, boolean fromUser) {

			// 转换值
			if (progress == totalpage) {
				progress = totalpage - 1;
			}
			verticalSeekBar.setProgress(progress);
			if (isLock == false) {
				currPage = totalpage - progress;
				// 改变label值,线程通信
				Message m = Message.obtain(updateHandlerPage);
				m.sendToTarget();
			}

			if (verticalSeekBar.getVisibility() == View.GONE
					&& totalpage > minTotalPages) {
				verticalSeekBar.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onStartTrackingTouch(VerticalSeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(VerticalSeekBar arg0) {
			// 拖动
			if (isLock == false) {
				getData(MSG_REFRESH_LIST);
			}
			mRedrawHandler.sleep(3000);
		}
	};

	/**
	 * Returns false so the list still scrolls. A drag disables the seek bar; lifting re-enables it
	 * after 800 ms and schedules the nudge after 3000 ms.
	 */
	View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				downY = event.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				isUp = ((event.getY() - downY) > 0) ? true : false;
				if (verticalSeekBar.isEnabled()) {
					verticalSeekBar.setEnabled(false);
				}
				break;
			case MotionEvent.ACTION_UP:
				isUp = ((event.getY() - downY) > 0) ? true : false;
				mRedrawHandler.sleep(3000);
				mRedrawHandler.enabled(800);
				break;
			}

			return false;
		}
	};

	// 滚动切换事件
	AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {

		// These flags persist between calls; onScroll sets them and onScrollStateChanged reads
		// them when a touch scroll begins.
		private boolean islastItem = false;

		private boolean isfirstItem = false;

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

			// isfirstItem means the top row is visible and pages exist before PrePage; islastItem
			// means the view is within one row of the end (the footer counts) and pages exist
			// after NextPage.
			if (totalItemCount > 0) {
				if ((firstVisibleItem == 0) && isRefresh == false
						&& PrePage > 1) {
					isfirstItem = true;
				} else if ((firstVisibleItem + visibleItemCount) >= (totalItemCount - 1)
						&& NextPage < totalpage) {
					islastItem = true;
				} else {
					islastItem = false;
					isfirstItem = false;
				}
			}

		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Going idle clears isRefresh, so after a refresh has scrolled to the top a later drag
			// can load earlier pages.
			if (scrollState == SCROLL_STATE_IDLE) {
				Log.v(TAG, "start scroll");
				isRefresh = false;
			} else if (scrollState == SCROLL_STATE_TOUCH_SCROLL) {
				// Load after the finish scroll
				Log.v(TAG, "touch scroll");

				if (verticalSeekBar.getVisibility() == View.GONE
						&& totalpage > minTotalPages) {
					verticalSeekBar.setVisibility(View.VISIBLE);
				}

				// A downward drag already at the top counts as the top even if onScroll didn't
				// flag it.
				if (isUp && view.getFirstVisiblePosition() == 0 && PrePage > 1) {
					isfirstItem = true;
				}
				// Loads start when a touch scroll begins, and a next-page load takes precedence
				// over a previous-page one.
				if (islastItem && isLock == false) {
					getData(MSG_NEXTLIST);
				} else if (isfirstItem && isLock == false) {
					getData(MSG_PRELIST);
				}
			} else if (scrollState == SCROLL_STATE_FLING) {
				Log.v(TAG, "stop scroll");
			}
		}
	};

	/**
	 * Runs three delayed seek-bar actions keyed by the reused codes. MSG_REFRESH_LIST moves the
	 * bar's left edge 60 pixels right, keeps its right edge, and schedules a hide after 800 ms.
	 * MSG_PRELIST re-enables the bar and MSG_NEXTLIST hides it.
	 */
	class RefreshHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MSG_REFRESH_LIST:
				if (verticalSeekBar.getVisibility() == View.VISIBLE) {
					verticalSeekBar.layout(verticalSeekBar.getLeft() + 60,
							verticalSeekBar.getTop(), verticalSeekBar.getLeft()
									+ Math.abs(verticalSeekBar.getWidth()),
							verticalSeekBar.getTop()
									+ Math.abs(verticalSeekBar.getHeight()));
					mRedrawHandler.visibility(800);
				}
				break;
			case MSG_PRELIST:
				if (verticalSeekBar.isEnabled() == false) {
					verticalSeekBar.setEnabled(true);
				}
				break;
			case MSG_NEXTLIST:
				if (verticalSeekBar.getVisibility() == View.VISIBLE) {
					verticalSeekBar.setVisibility(View.GONE);
				}
			}
		}

		/**
		 * Each scheduling method first removes any pending message with its code, so repeated
		 * calls restart the delay instead of stacking.
		 */
		public void sleep(long delayMillis) {
			this.removeMessages(MSG_REFRESH_LIST);
			sendMessageDelayed(obtainMessage(MSG_REFRESH_LIST), delayMillis);
		}

		public void enabled(long delayMillis) {
			this.removeMessages(MSG_PRELIST);
			sendMessageDelayed(obtainMessage(MSG_PRELIST), delayMillis);
		}

		public void visibility(long delayMillis) {
			this.removeMessages(MSG_NEXTLIST);
			sendMessageDelayed(obtainMessage(MSG_NEXTLIST), delayMillis);
		}

	}

	/**
	 * Last URL built by getData, with filters, offset and download sources. It is written on the
	 * worker thread and sent to the episode screen on a row click.
	 */
	private String filteredListUrl = "";
}
