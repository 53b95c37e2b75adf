/*
 * Shows one video asset as a detail header over a paged episode list, with voting, favorites,
 * sharing, check-in and a jump back to the last played episode. onCreate builds the header, footer
 * and an empty adapter, then initAsset loads the asset on a worker. Its callback fills the header
 * (initHeadUI), reads the vote counts (getVote), builds listUrl and loads the first page
 * (initEpisodeList). Later pages are requested by AssetAdapter.getView when the last row is drawn,
 * guarded by the shared loading flag and listVersion, which sorting and refreshing bump so that
 * stale pages are dropped. The history link uses lastPlayIdx to open the matching row, or calls
 * getCurrAsset and then getnextdata to fetch the page that holds it.
 */
package com.allavel.vodapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AppActiveUtil;
import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.AsyncImageLoader;
import com.allavel.common.FavoriteAsset;
import com.allavel.common.KSHttpClient;
import com.allavel.common.LoadDialog;
import com.allavel.common.Log;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.RecommendAsset4Wy;
import com.allavel.common.SimpleVideoAsset;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SiteViewUrl;
import com.allavel.common.StringUtil;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.other.CheckInActivity;
import com.allavel.other.CheckInMethods;
import com.allavel.user.ShareFactory;
import com.allavel.user.ShareObject;
import com.allavel.user.UserService;
import com.allavel.user.favorite.UserFavoriteService;
import com.allavel.user.history.UserHistoryAsset;
import com.allavel.user.history.UserHistoryService;
import com.allavel.user.recommend.RecommendService;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.methods.PostMethod;
import org.json.JSONObject;

/**
 * A ListActivity whose rows are the asset's episodes. The header view carries the asset details,
 * the vote bar and the sort button, and the footer carries a loading spinner and a retry button.
 */
public class MovieAssetActivity extends ListActivity {

	private final String TAG = "MovieAssetActivity";

	/**
	 * Holds this activity so that the anonymous listeners and async callbacks below can pass it as
	 * a Context, where a bare this would be the inner object.
	 */
	private MovieAssetActivity _context;
	private long validDataThreadId = -1;
	/**
	 * Loaded lazily by whichever worker first needs it; each fetch appends its download-source
	 * query string to the URL.
	 */
	private SystemConfigs systemConfigs = null;
	/**
	 * Set once the asset loads, as the service prefix plus an id filter. Sorting swaps "asc" and
	 * "desc" inside it, and paging swaps "start=0" for an offset, so the rest of the code reads
	 * the sort order straight from this string.
	 */
	private String listUrl = "";
	/**
	 * Null until initAsset's worker returns. onResume and most click handlers read it, so they
	 * only make sense after that first load.
	 */
	private VideoAsset asset = null;
	private ImageView imageView = null;
	private View head = null;
	private View footer = null;
	/**
	 * Total rows the server reports, taken from the latest page. Sorting and refreshing reset it
	 * to 0 so getView stops asking for more until the new first page arrives.
	 */
	private int totalResultCount = 0;
	/**
	 * totalpage and currPage are 1-based page counts derived from totalResultCount and the adapter
	 * size, and pageSize is the divisor for both. They are passed on to EpisodeAssetActivity.
	 */
	private int totalpage = 0;
	private int pageSize = 20;
	private int currPage = 0;
	/**
	 * Set while initEpisodeList fetches a page, so the last row's getView starts no second fetch.
	 */
	private boolean loading = false;
	// Counts the sorts and refreshes; a page requested before the latest one is dropped.
	private int listVersion = 0;
	/**
	 * Director and actor names that initHeadUI collects for the search dialog. It is cleared at
	 * the start of each initHeadUI run, so a reload does not duplicate entries.
	 */
	private final List<String> personNames = new ArrayList<String>();
    /**
     * what codes that getVote posts to myVoteUpdateHandler. MSG_SHOW and MSG_VOTE are handled
     * alike by the default branch, MSG_ALVOTE means this device already voted, and
     * MSG_NETWORK_PROBLEM means the request or its JSON failed.
     */
    private final int MSG_SHOW = 0;
    private final int MSG_VOTE = 1;
    private final int MSG_ALVOTE = 2;
    private final int MSG_NETWORK_PROBLEM = 3;
	
	private Bundle savedInstanceStateBundle;
	/**
	 * assetKey and assetType come from the launching intent and are written back in
	 * onSaveInstanceState.
	 */
	private String assetKey = "";
	private String assetType = "";
	/**
	 * The resume point from the play history: the show time for type "12", otherwise the episode
	 * index as a string. Set in onResume and initHeadUI, then matched against rows by the history
	 * click, getCurrAsset and getnextdata.
	 */
	private String lastPlayIdx = "";
	
	/**
	 * A byte budget for the share text, measured in GBK. currMaxLength is what is left after the
	 * fixed title-and-link part, and the counter shows half of it.
	 */
	private int maxSize = 274;
	private int currMaxLength = 274;
	
	/**
	 * The share types chosen in the share dialog, as strings. It is replaced by a new list each
	 * time the dialog opens, filled from saved preferences and the checkbox listener, and read by
	 * the OK button.
	 */
	private List recommendType = null;
	/**
	 * Progress dialog shown while jumping to the last played episode. It is opened in getCurrAsset
	 * and closed by whichever of getCurrAsset or getnextdata ends the jump.
	 */
	private LoadDialog loadDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.movieasset_activity);
		_context = this;
		
		NavigationBar.setup(_context);

		Log.v(TAG, "onCreate");

		// The header and footer are added before setListAdapter below, the order ListView requires
		// on older platform versions.
		head = View.inflate(this, R.layout.episodeasset_activity_head, null);
		getListView().addHeaderView(head);

		footer = View.inflate(this, R.layout.listfooter, null);
		getListView().setFooterDividersEnabled(false);
		getListView().addFooterView(footer);

		ProgressBar pgb = (ProgressBar) head.findViewById(R.id.pgbrating);
		Drawable drb = getResources().getDrawable(R.drawable.voteprogress);
		pgb.setProgressDrawable(drb);

		Button btnlike = (Button) head.findViewById(R.id.btnlike);
		Button btnnolike = (Button) head.findViewById(R.id.btnnolike);
		btnlike.setOnClickListener(onVoteClickListener);
		btnnolike.setOnClickListener(onVoteClickListener);

		Button btncheckin = (Button) head.findViewById(R.id.btncheckin);
		btncheckin.setOnClickListener(checkInOnClickListener);

		// Retry loads the next page again. Its offset comes from the adapter size, so rows already
		// shown are not fetched twice.
		Button btnredata = (Button) footer.findViewById(R.id.btnredata);
		if (btnredata != null) {
			btnredata.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View view) {
					initEpisodeList();
				}
			});
		}

		// The list starts empty. initEpisodeList appends each page to this adapter and derives its
		// next offset from the adapter's size.
		setListAdapter(new AssetAdapter(this, R.layout.assetrow,
				new ArrayList<SimpleVideoAsset>()));

		// The asset loads asynchronously, so the header, votes and list are filled only in its
		// callback.
		initAsset();
		
		// Slides the share dialog's view down from one own height above its place over 200 ms. It
		// is started on each open of the dialog.
		showDialog = new TranslateAnimation(Animation.RELATIVE_TO_SELF,
				0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF,
				0.0f);
		showDialog.setDuration(200);
		
		final Button shareBtn = (Button) findViewById(R.id.share_button);  
        if (shareBtn != null) {  
			shareBtn.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					UserService userService = UserService.getInstance();
					String userName = userService.getUsername();

					// A blank or missing user name counts as logged out. OK starts the login flow
					// and Cancel just closes the prompt.
					if (userName == null || userName.trim().length() == 0) {
						AlertDialog loginDlg = new AlertDialog.Builder(
								MovieAssetActivity.this)
								.setTitle(
										MovieAssetActivity.this
												.getString(R.string.not_login_str))
								.setPositiveButton(
										R.string.alert_dialog_ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												UserService userService = UserService
														.getInstance();
												userService
														.login(MovieAssetActivity.this._context);
											}
										})
								.setNegativeButton(
										R.string.alert_dialog_cancel,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).create();
						loginDlg.show();
					} else {

						// A fresh list per open, so only choices restored from preferences or made
						// in this dialog are sent.
						recommendType = new ArrayList(); 
						Display display=getWindowManager().getDefaultDisplay();
						View diaView = View.inflate(_context, R.layout.recommend_dialog, null);
						final Dialog dialog = new Dialog(_context, R.style.dialog);
						dialog.setContentView(diaView);

						Button Cancel_button = (Button) diaView.findViewById(R.id.recommendpop_Cancel_button);
						Button Ok_button = (Button) diaView.findViewById(R.id.recommendpop_Ok_button);
						if (Cancel_button != null) {  
							Cancel_button.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									dialog.dismiss();
								}
							});  
						}
						
						Window window=dialog.getWindow();
						WindowManager.LayoutParams layoutParams=window.getAttributes();
						// The fixed 450 px height is also used in the vertical offset computed
						// below.
						layoutParams.height = 450;
						int buttonFromMiddle = 0;
						int halfDialogHeight = 0;
						int [] location = new int[2];
						shareBtn.getLocationInWindow(location);
						// The share dialog is centred, then nudged toward the share button.
						// buttonFromMiddle is the distance from the screen middle down to 30 px below
						// the button's top, and halfDialogHeight is half the 450 px dialog height. On
						// an 800 px screen with the button at y=100, buttonFromMiddle = 400 - 130 =
						// 270, halfDialogHeight = 225 and y = 225 - 270 = -45.
						buttonFromMiddle = (int)(display.getHeight()*0.5)-(location[1]+30);
						halfDialogHeight = (int)(layoutParams.height*0.5);
						if(buttonFromMiddle != halfDialogHeight){
							layoutParams.y=halfDialogHeight-buttonFromMiddle;
						}else{
							layoutParams.y=0;
						}
						// With right gravity, the dialog sits at the screen's right edge, and
						// layoutParams.y moves it up or down from the middle.
						window.setGravity(Gravity.RIGHT);
						diaView.startAnimation(showDialog);
						window.setAttributes(layoutParams);
						dialog.show();
						final CheckBox qqweibo_cbox = (CheckBox) diaView.findViewById(R.id.checkin_qqweibo_cbox);
						final CheckBox sinaweibo_cbox = (CheckBox) diaView.findViewById(R.id.checkin_sinaweibo_cbox);
						final CheckBox kaixinweibo_cbox = (CheckBox) diaView.findViewById(R.id.checkin_kaixinweibo_cbox);
						kaixinweibo_cbox.setOnClickListener(weiboCheckboxListener);
						qqweibo_cbox.setOnClickListener(weiboCheckboxListener);
						sinaweibo_cbox.setOnClickListener(weiboCheckboxListener);

						// Restores the share types saved by the OK button as a comma-joined list.
						// String.split drops the trailing empty entry, so "A,B," gives two types.
						// A saved type is kept only if the user still has a bound account of that
						// type, and then the checkbox whose tag holds that number is ticked.
						String value = PreferenceSetting.getSharedPreferences(_context,
								getString(R.string.recommendtypesfile),
								"recommendtyps");
						if(value!=null && !"".equals(value)){
							ArrayList<ShareObject> list = UserService.getInstance().getShareList();
							String [] savedTypes = value.split(",");
							for (int i = 0; i < savedTypes.length; i++) {
								String savedType = savedTypes[i].trim();
								if(savedType!=null){
									// Saved entries must be integers; Integer.parseInt throws on
									// anything else.
									int recommType = Integer.parseInt(savedType);
									for (int j = 0; j < list.size(); j++) {
										if(list.get(j).getSharetype()==recommType){
											recommendType.add(String.valueOf(recommType));
											if(recommType==Integer.parseInt(sinaweibo_cbox.getTag().toString())){
												sinaweibo_cbox.setChecked(true);
											}else if(recommType==Integer.parseInt(qqweibo_cbox.getTag().toString())){
												qqweibo_cbox.setChecked(true);
											}else if(recommType==Integer.parseInt(kaixinweibo_cbox.getTag().toString())){
												kaixinweibo_cbox.setChecked(true);
											}
										}
									}

								}
							}
						}
						final EditText editText = (EditText) diaView.findViewById(R.id.sendrecommendcontent);
						final TextView inputsize = (TextView) diaView.findViewById(R.id.inputSize);
						
						// The title is cut to 20 characters before it is wrapped in brackets with
						// the asset's web link. The same text ends every post sent from this
						// dialog.
						String assetName = asset.getAssetName();
						if(assetName.length()>20){
							assetName = assetName.substring(0, 20);
						}
						String viewurl = SiteViewUrl.getAssetUrl4W(asset.getAssetType(),asset.getAssetKey(),_context);
						final String mytext = "【" + assetName
								+ "】" + viewurl;
						
				        try{
				        	// Bytes left after the fixed text. For example, if mytext takes 74 GBK
				        	// bytes, 274 - 74 = 200 bytes remain and the counter shows 100.
				        	currMaxLength = maxSize - mytext.getBytes("gbk").length;
				        }catch(UnsupportedEncodingException e1){}
						
				        inputsize.setText(String.valueOf(currMaxLength/2));
				        
				        
						editText.addTextChangedListener(new TextWatcher() {
		                    @Override
		                    public void afterTextChanged(Editable s) {
		                        try {
		                            // The counter counts double-byte units, so an odd byte count
		                            // is rounded up. With 200 bytes left and 5 typed bytes, length
		                            // becomes 6 and the counter shows (200 - 6) / 2 = 97. At 0, a
		                            // LengthFilter fixes the input at its current character
		                            // length.
		                            int length = s.toString().getBytes("gbk").length;
		                            if(length % 2 == 1)
		                            {
		                                length++;
		                            }
		                            length = (currMaxLength - length) / 2;
		                            inputsize.setText(String.valueOf(length));
		                            if(length == 0)
		                            {
		                                editText.setFilters (new InputFilter[] {new InputFilter.LengthFilter(s.length())});
		                            } 
		                            android.util.Log.v("--------->", "afterTextChanged :" + length);
		                        } catch (UnsupportedEncodingException e) {
		                            e.printStackTrace();
		                        }   
		                        
		                    }

		                    @Override
		                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		                    }

		                    @Override
		                    public void onTextChanged(CharSequence s, int start, int before, int count) {
		                    	
		                    }
		                });
						
						// OK saves the chosen types for next time, then sends a leading label, the
						// trimmed user text and mytext to RecommendService together with the
						// dialog. With no type chosen it only shows a toast.
						if (Ok_button != null) {  
							Ok_button.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									try{
										if(recommendType!=null && recommendType.size()>0){
											String value="";
											for (int i = 0; i < recommendType.size(); i++) {
												// Each type is followed by a comma, trailing one
												// included, which the split on reopening tolerates.
												value=value+recommendType.get(i)+",";
											}
											PreferenceSetting.setSharedPreferences(_context,
													getString(R.string.recommendtypesfile),
													"recommendtyps",value);
											String content = "推荐：";
											if(!"".equals(editText.getText().toString().trim())){
												content = content + editText.getText().toString().trim();
											}
											content = content + mytext;

											RecommendAsset4Wy recommendAsset4Wy = new RecommendAsset4Wy(
											asset,"推荐了 ", asset.getAssetName());
											RecommendService.getInstance().sync(content,recommendType,_context,asset.getBigImageUrl(), recommendAsset4Wy,dialog);
										}else{
											Toast.makeText(_context, "请选择同步微博", Toast.LENGTH_SHORT).show();
										}
									}catch (Exception e) {
										e.printStackTrace();
									}
								}  
							});
						}  
					}
				}
			});
		}
	}
	/**
	 * Keeps recommendType in step with the three share checkboxes, whose tags hold the share type
	 * numbers. Ticking a box is allowed only for a logged-in user who has a bound account of that
	 * type; otherwise a toast is shown and the box is unticked. Unticking removes the first
	 * matching entry.
	 */
	CheckBox.OnClickListener weiboCheckboxListener = new CheckBox.OnClickListener() {
		public void onClick(View v) {
			CheckBox checkBox = (CheckBox) v;
			boolean isChecked = checkBox.isChecked();
			int recommType = Integer.parseInt(checkBox.getTag().toString());
			if(isChecked){
				UserService us = UserService.getInstance();
				if(us!=null && us.getUsername()!=null){
					boolean bound = false;
					ArrayList<ShareObject> list = us.getShareList();
					// With no bound accounts, no type can be added.
					if(list==null || list.size()==0){
						Toast.makeText(_context, "你没有绑定任何微博", Toast.LENGTH_SHORT).show();
						checkBox.setChecked(false);
						return;
					}
					for (int i = 0; i < list.size(); i++) {
						ShareObject shareObject = list.get(i);
						if(shareObject.getSharetype()==recommType){
							recommendType.add(String.valueOf(recommType));
							bound=true;
						}
					}
					if(!bound){
						Toast.makeText(_context, "你没有绑定该微博", Toast.LENGTH_SHORT).show();
						checkBox.setChecked(false);
						return;
					}
				}else{
					Toast.makeText(_context, "请先登录", Toast.LENGTH_SHORT).show();
					checkBox.setChecked(false);
					return;
				}
			}else{
				// List.remove(Object) removes one occurrence of that string.
				recommendType.remove(String.valueOf(recommType));
			}
		}
	};

	/**
	 * Refreshes the history link and the favorite label each time the activity returns, such as
	 * after playback. The first resume usually comes before initAsset's worker has set asset,
	 * which is why initHeadUI runs the same history step.
	 */
	@Override
	protected void onResume() {
		if(asset != null){
            String historyjson = PreferenceSetting.getSharedPreferences(_context, UserHistoryService.UserHistoryServiceSharedPreferencesName,String.valueOf(asset.getAssetId()));
            UserHistoryAsset userHistoryAsset = UserHistoryAsset.getObject4JsonString(historyjson);
            String historyStr = getString(R.string.lastplayhistory);
            // Type "10" never shows the history link. The lastplayhistory template has {suffix}
            // and {idx} placeholders: type "12" fills them with the show time, and other types
            // with the episode index.
            if (!"10".equals(assetType) && userHistoryAsset != null) {
            	
            	if ("12".equals(assetType)) {
            		historyStr = StringUtil.replace(historyStr, "{suffix}", "期");
            		lastPlayIdx = userHistoryAsset.getShowtime();
            		historyStr = StringUtil.replace(historyStr, "{idx}", lastPlayIdx);
            	} else {
            		historyStr = StringUtil.replace(historyStr, "{suffix}", "集");
            		lastPlayIdx = String.valueOf(userHistoryAsset.getIndex());
            		historyStr = StringUtil.replace(historyStr, "{idx}", "第" + lastPlayIdx);
            	}
            	
				TextView txtHistroy = (TextView) findViewById(R.id.histroy);
				txtHistroy.setVisibility(View.VISIBLE);
				 txtHistroy.setText(Html.fromHtml("<u>"+historyStr+"</u>"));
			}
            
            final Button favoritBtn = (Button) findViewById(R.id.favorit_button); 
            // A non-empty local preference keyed by the asset id marks the asset as already a
            // favorite.
            String favoriteValue = PreferenceSetting.getSharedPreferences(getApplication(), UserFavoriteService.UserFavoriteSharedPreferencesName, String.valueOf(asset.getAssetId()));
            if (favoritBtn != null && favoriteValue != null && !"".equals(favoriteValue)) {
                favoritBtn.setText(getString(R.string.alFavorites));
           }else{
       			favoritBtn.setText(getString(R.string.favorites));
           }
		}
		super.onResume();
	}
	
	/**
	 * Fills the header from asset and must run after asset is loaded. Names from the director and
	 * actor fields, split on "/", are appended to personNames, which feeds the search dialog.
	 */
	private void initHeadUI() {
		// initHeadUI runs again after a refresh or a retry, so earlier names are removed first.
		personNames.clear();
		
		TextView assetNameView = (TextView) head.findViewById(R.id.assetName);
		assetNameView.setText(asset.getDisplayName(getApplication()));

		imageView = (ImageView) head.findViewById(R.id.assetImage);
		if (imageView != null) {
			
			// 加载封面图像
			imageView.setTag(asset.getBigImageUrl());
			// loadBitmap returns a bitmap at once when one is cached, and otherwise returns null
			// and delivers it through the callback later.
			Bitmap cachedImage = AsyncImageLoader.instance().loadBitmap(
					asset.getBigImageUrl(), new AsyncImageLoader.ImageCallback1() {
						public void imageLoaded(Bitmap imageBitmap,
								String imageUrl) {
							if (imageView != null) {
								imageView.setImageBitmap(imageBitmap);
							}
						}
					});

			if (cachedImage != null) {
				imageView.setImageBitmap(cachedImage);
			}
			// Shown here and hidden again at the end if no person name was found.
			final ImageButton search_btn = (ImageButton) findViewById(R.id.search_dir_act_btn);
			search_btn.setVisibility(View.VISIBLE);
			
			TextView assetDirector = (TextView) head
					.findViewById(R.id.assetDirector);
			String text = "";

			if (asset.getAssetDirector() != null) {
				text = asset.getAssetDirector();
			}

			// Asset types "12", "13" and "16" use other labels for the director and actor lines.
			String DirectorLabel = getString(R.string.assetDirectorLabel);
			if ("12".equals(asset.getAssetType()))
				DirectorLabel = getString(R.string.assetHostLabel);
			else if ("13".equals(asset.getAssetType()))
				DirectorLabel = getString(R.string.assetAuthorLabel);
			else if ("16".equals(asset.getAssetType()))
				DirectorLabel = getString(R.string.assetOriginLabel);

			assetDirector.setText(DirectorLabel + text);
			
			// Several names are separated by "/", so "A/B" adds "A" and "B". A single name is
			// added whole, and an empty field adds nothing.
			if(!"".equals(text) && text.indexOf("/") != -1){
				String[] dir=text.split("/");
				for (int i = 0; i < dir.length; i++) {
					personNames.add(dir[i]);
				}
			}else{
				if(!"".equals(text)){
					personNames.add(text);
				}
			}
			TextView assetActor = (TextView) head.findViewById(R.id.assetActor);

			// text is reused for each field, so each field resets it before use.
			if (asset.getAssetActor() != null) {
				text = asset.getAssetActor();
			} else {
				text = "";
			}

			String ActorLabel = getString(R.string.assetActorLabel);
			if ("12".equals(asset.getAssetType()))
				ActorLabel = getString(R.string.assetGuestsLabel);
			else if ("13".equals(asset.getAssetType()))
				ActorLabel = getString(R.string.assetSeiyuuLabel);
			else if ("16".equals(asset.getAssetType()))
				ActorLabel = getString(R.string.assetCommentLabel);

			assetActor.setText(ActorLabel + text);
			
			if(!"".equals(text) && text.indexOf("/") != -1){
				String[] act=text.split("/");
				for (int i = 0; i < act.length; i++) {
					personNames.add(act[i]);
				}
			}else{
				if(!"".equals(text)){
					personNames.add(text);
				}
			}
			TextView assetYear = (TextView) head.findViewById(R.id.assetYear);
			String year;
			// A year of 0 or less shows the label with no value.
			if (asset.getAssetYear() > 0) {
				year = asset.getAssetYear() + "";
			} else {
				year = "";
			}
			assetYear.setText(getString(R.string.assetYearLabel) + year);

			final TextView assetIntroduction = (TextView) head
					.findViewById(R.id.assetIntroduction);
			try {
				if (asset.getAssetDescription() != null) {
					text = asset.getAssetDescription().trim();
				} else {
					text = "";
				}
				// A description over 70 bytes is shortened with StringUtil.bSubstring and a toggle
				// icon appears. The tag "hide" means the short text is showing: a click shows the
				// full text and sets "show", and the next click shortens it again.
				if (text.getBytes().length > 70) {
					text = StringUtil.bSubstring(text, 70).trim();
					final ImageView moreIntroduction = (ImageView) head
							.findViewById(R.id.txtmore);
					moreIntroduction.setVisibility(View.VISIBLE);
					moreIntroduction.setTag("hide");
					moreIntroduction
							.setOnClickListener(new ImageView.OnClickListener() {
								public void onClick(View v) {
									if ("show".equals(moreIntroduction.getTag()
											.toString())) {
										String description = StringUtil
												.bSubstring(
														asset.getAssetDescription()
																.trim(), 70)
												.trim();
										assetIntroduction
												.setText(getString(R.string.assetIntroductionLabel)
														+ description);
										moreIntroduction.setTag("hide");
										moreIntroduction
												.setImageResource(R.drawable.show);
									} else {
										assetIntroduction
												.setText(getString(R.string.assetIntroductionLabel)
														+ asset
																.getAssetDescription()
																.trim());
										moreIntroduction.setTag("show");
										moreIntroduction
												.setImageResource(R.drawable.hide);
									}

								}
							});

				}
			} catch (Exception e) {
			}
			// Runs even when the block above threw, showing whatever text held at that point.
			assetIntroduction.setText(getString(R.string.assetIntroductionLabel) + text);

			TextView assetCategory = (TextView) head
					.findViewById(R.id.assetCategory);
			if (asset.getCategory() != null) {
				text = asset.getCategory();
			} else {
				text = "";
			}
			// Category values are comma-separated and shown with spaces.
			text = text.replaceAll(",", " ");
			assetCategory.setText(getString(R.string.assetCategoryLabel) + text);
			
           // The names are copied into an array for setItems. Picking one starts SearchActivity
           // with that name as the search query.
           if(personNames!=null && personNames.size()>0){
        	   final CharSequence[] persons = new CharSequence[personNames.size()];
        	    for (int i = 0; i < personNames.size(); i++) {
					persons[i]=personNames.get(i);
				}
        	    search_btn.setOnClickListener(new ImageButton.OnClickListener() {
    				public void onClick(View v) {
    					 AlertDialog searchDlg = new AlertDialog.Builder(_context)
    					 .setTitle(getString(R.string.search_btn))
    					.setItems(persons, new DialogInterface.OnClickListener() {
    						public void onClick(
    								DialogInterface dialogInterface, int i) {
    							// Index i matches persons, which was copied from personNames in the
    							// same order.
    							String diract = personNames.get(i);
    							Intent intent = new Intent();
    							if(diract!=null){
    								intent.setAction("android.intent.action.SEARCH");
    								intent.putExtra(SearchManager.QUERY, diract);
    								intent.setClass(_context, SearchActivity.class);
    								startActivity(intent);
    							}
    						}
    					}).create();
    					 searchDlg.show();
    				}
    			});
           }else{
        	   search_btn.setVisibility(View.GONE);
           }
		}
		
		// Same history step as onResume, so the link appears on first load, when onResume has
		// already run with asset still null.
		UserHistoryAsset userHistoryAsset = UserHistoryAsset.getObject4JsonString(PreferenceSetting
						.getSharedPreferences(_context,
								UserHistoryService.UserHistoryServiceSharedPreferencesName,
								String.valueOf(asset.getAssetId())));
		String historyStr = getString(R.string.lastplayhistory);
        if (!"10".equals(assetType) && userHistoryAsset != null) {
        	
        	if ("12".equals(assetType)) {
        		historyStr = StringUtil.replace(historyStr, "{suffix}", "期");
        		lastPlayIdx = userHistoryAsset.getShowtime();
        		historyStr = StringUtil.replace(historyStr, "{idx}", lastPlayIdx);
        	} else {
        		historyStr = StringUtil.replace(historyStr, "{suffix}", "集");
        		lastPlayIdx = String.valueOf(userHistoryAsset.getIndex());
        		historyStr = StringUtil.replace(historyStr, "{idx}", "第" + lastPlayIdx);
        	}
			TextView txtHistroy = (TextView) findViewById(R.id.histroy);
			txtHistroy.setVisibility(View.VISIBLE);
			txtHistroy.setText(Html.fromHtml("<u>"+historyStr+"</u>"));
		}
        // The sort button's tag, which tells the next order, is set by initEpisodeList's callback.
        Button txtsort = (Button) head.findViewById(R.id.sorttxt);
        txtsort.setVisibility(View.VISIBLE);
        txtsort.setBackgroundResource(R.drawable.stamp);
        txtsort.setOnClickListener(sortOnClickListener);
        
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the key and type are saved; everything else is reloaded from them.
		outState.putString("assetKey", assetKey);
		outState.putString("assetType", assetType);
	}

	/**
	 * Loads the asset on a worker, then fills the screen on the main thread. A null asset or an
	 * exception shows a dialog whose retry calls initAsset again and whose other button closes the
	 * activity. It also runs on each refresh.
	 */
	private synchronized void initAsset() {
		Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg(_context
				.getString(R.string.get_videoinfo_ing));
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(final Context _context,final  Map<String, Object> inputparameter) throws Exception {

				if (getIntent() != null) {
					assetKey = getIntent().getStringExtra("assetKey");
					assetType = getIntent().getStringExtra("assetType");
				} else if (savedInstanceStateBundle != null) {
					assetKey = savedInstanceStateBundle.getString("assetKey");
					assetType = savedInstanceStateBundle.getString("assetType");
				} else {

					finish();
				}
				
				// asset stays null if the lookup finds nothing; the callback checks for that case.
				asset = VideoAssetMap.instance().getAsset(assetKey, assetType, getApplication());
				
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {

			public void callback(final Context context,
					Map<String, Object> outputparameter, Message m) {
				if (asset != null) {
					initHeadUI();
					// Type "0" with isshow true only reads the current counts; no vote is
					// recorded.
					getVote("0", true);

					// Type "12" uses a different list service. The id filter limits the list to
					// this asset's episodes.
					String episodeListServicePrefix = InterfaceConstants.EPISODESLIST;
					if (asset.getAssetType().equals("12")) {
						episodeListServicePrefix = InterfaceConstants.ZONGYIEPISODESLIST;
					}
					listUrl =  episodeListServicePrefix + "&fq=id:"
							+ asset.getAssetId();
					initEpisodeList();
					
				   final Button favoritBtn = (Button) findViewById(R.id.favorit_button); 
				   String favoriteValue = PreferenceSetting.getSharedPreferences(getApplication(), UserFavoriteService.UserFavoriteSharedPreferencesName, String.valueOf(asset.getAssetId()));
				   // The click listener is attached only when the asset was not a favorite at load
				   // time. The label check inside stops a second add once a success has relabelled
				   // the button.
				   if (favoritBtn != null && favoriteValue != null && !"".equals(favoriteValue)) {
		                favoritBtn.setText(getString(R.string.alFavorites));
				   }else if(favoritBtn != null && (favoriteValue == null || "".equals(favoriteValue))){
					   favoritBtn.setOnClickListener(new ImageButton.OnClickListener() {
							public void onClick(View v) {
								
								if(!favoritBtn.getText().equals(getString(R.string.alFavorites))){
									TextView favview = (TextView) LayoutInflater.from(MovieAssetActivity.this).inflate(R.layout.text_entry_dialog, null).findViewById(R.id.name_view);
									favview.setText(asset.getAssetName());
								
									UserService userService = UserService.getInstance();
									String userName = userService.getUsername();
									
									if (userName == null || userName.trim().length() == 0) {
										AlertDialog loginDlg = new AlertDialog.Builder(MovieAssetActivity.this)
										.setTitle(getString(R.string.not_login_str))
										.setPositiveButton(
											R.string.alert_dialog_ok,
											new DialogInterface.OnClickListener() {
											  public void onClick(
												 DialogInterface dialog,
												 int whichButton) {
				
												 UserService userService = UserService.getInstance();
												  userService
													.login(MovieAssetActivity.this._context);
				
											  }
											})
										.setNegativeButton(
											R.string.alert_dialog_cancel,
											new DialogInterface.OnClickListener() {
											  public void onClick(
												   DialogInterface dialog,
													 int whichButton) {
												}
											}).create();
										  loginDlg.show();
									}else{
										// The favorite is added on a worker, with toasts for
										// success and failure. The share post below is sent right
										// after start, without waiting for that result.
										final FavoriteAsset favoritesAsset = new FavoriteAsset(asset);
										Asynchronous asynchronous = new Asynchronous(_context);
										asynchronous.setLoadingMsg("正在添加云收藏...");
										asynchronous.asyncProcess(new AsyncProcess() {
											public int process(Context context,
													Map<String, Object> inputparameter) throws Exception {
												//同步到服务器
												UserFavoriteService userFavoriteService = UserFavoriteService.getInstance();
												userFavoriteService.addFavorite(getString(R.string.appcode), _context, favoritesAsset);
												return 0;
											}
										});
										asynchronous.asyncCallback(new AsyncCallback() {
											public void callback(Context context,
													Map<String, Object> outputparameter, Message m) {
												Toast.makeText(_context, "收藏成功!", Toast.LENGTH_SHORT).show();
												favoritBtn.setText(getString(R.string.alFavorites));
											}
										});
										asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
											public void handle(Context context, Exception e, Message m) {
												Toast.makeText(_context, "收藏失败,请重试!", Toast.LENGTH_SHORT).show();
											}
										});
										asynchronous.start();
										//微博分享
										String viewurl = SiteViewUrl.getAssetUrl4W(asset.getAssetType(),asset.getAssetKey(),_context);
										String mytext = "收藏了"+asset.getAssetName()+" #视频快手分享# "+viewurl;
										Log.v(TAG,"favorites text:"+mytext);
										ShareFactory sf = ShareFactory.getInstance();
										sf.sync(mytext,2, _context,asset.getSmallPhotoImageUrl());
									}
								}
							}
						});
				   }
				} else {
					// The asset lookup returned nothing: offer a retry or leave.
					AlertDialog dlg = new AlertDialog.Builder(context)
							.setIcon(R.drawable.ksicon)
							.setTitle(R.string.app_name)
							.setMessage(R.string.get_videoinfo_fail)
							.setPositiveButton(R.string.get_videoinfo_retry,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											initAsset();
										}

									})
							.setNegativeButton(R.string.get_videoinfo_goback,
									new DialogInterface.OnClickListener() {

										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											finish();

										}
									}).create();

					dlg.show();
				}
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context , Exception e, Message m) {
				AlertDialog dlg = new AlertDialog.Builder(context)
						.setIcon(R.drawable.ksicon)
						.setMessage(R.string.get_videoinfo_fail)
						.setPositiveButton(R.string.get_videoinfo_retry,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										initAsset();
									}

								})
						.setNegativeButton(R.string.get_videoinfo_goback,
								new DialogInterface.OnClickListener() {

									public void onClick(
											DialogInterface dialog,
											int whichButton) {
										finish();

									}
								}).create();

				dlg.show();
			}

		});
		asynchronous.start();
	}

    /**
     * Finds which page holds the last played entry, then hands over to getnextdata to load it. The
     * worker queries listUrl with a filter on the show time for type "12" or on idx otherwise, and
     * the callback turns the returned idx into a 1-based page number. Any failure closes the
     * progress dialog and shows a toast.
     */
    private synchronized void getCurrAsset() {
    	
    	Asynchronous asynchronous = new Asynchronous(_context);
    	
        this.loadDialog = new LoadDialog(getString(R.string.jumping),_context);
        loadDialog.showProgressDialog();
        
        asynchronous.asyncProcess(new AsyncProcess() {
            public int process(final Context context,final  Map<String, Object> inputparameter) throws Exception {

            	
                String parseUrl = listUrl;

                // If the configs cannot be loaded, nothing is stored for the callback, which then
                // sees null and shows the failure toast.
                if (systemConfigs == null) {
                    systemConfigs = SystemConfigs.instance(getApplication());

                    if (systemConfigs == null) {
                        return 0;
                    }
                }
                
                SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();

                if (siteConfigs != null) {
                    parseUrl += "&" + siteConfigs.getDownloadSourcesQueryString(getApplication());
                }else{
                	Log.v(TAG, "SiteConfigs is null");
                }
                
                if("12".equals(assetType))
                	 parseUrl += "&fq=showTime:" + lastPlayIdx;
                else
                	 parseUrl += "&fq=idx:" + lastPlayIdx;
                
                try {

                    Log.v("==============================", parseUrl);
                    AssetList tmpAssetList = parse(parseUrl);
                    setCallbackParameter("tmpAssetList", tmpAssetList);
                } catch (Exception e) {
                	if(loadDialog!=null)
                		loadDialog.closeProgressDialog();
                	Toast.makeText(context, getString(R.string.get_video_fail), Toast.LENGTH_SHORT);

                }
                return 0;
            }
        });
        asynchronous.asyncCallback(new AsyncCallback() {
            public void callback(final Context context,
                    Map<String, Object> outputparameter, Message m) {
            	AssetList tmpAssetList = (AssetList) outputparameter.get("tmpAssetList");
            	
            	int aCurrPage = -1;
            	if(tmpAssetList != null && tmpAssetList.getCurrentItemCount()>0){
            		
            		// For types other than "12" in descending order, the returned idx is mirrored
            		// into a 1-based position counted from the other end. With 45 results, idx 40
            		// becomes 6 and idx 10 becomes 36. For "12" or ascending order, idx is used as
            		// the position directly.
            		int idx = Integer.parseInt(tmpAssetList.get(0).getAssetIdX()+"");
            		if(!"12".equals(assetType) && listUrl.indexOf("desc")!=-1)
            			idx = totalResultCount-idx+1;
            		// A ceiling division into 1-based pages: with pageSize 20, position 20 gives
            		// 39 / 20 = 1, position 21 gives 40 / 20 = 2, and position 45 gives 64 / 20 =
            		// 3.
            		aCurrPage = (pageSize+idx-1)/pageSize;
            	}
				if (aCurrPage != -1) {

					// -1 means the entry's row is not known yet; getnextdata searches the page for
					// it.
					int position = -1;
					List assetKeys = new ArrayList();
					getnextdata(assetKeys, position, aCurrPage);
				}else{
					if(loadDialog!=null)
						loadDialog.closeProgressDialog();
					Toast.makeText(context, getString(R.string.get_video_fail), Toast.LENGTH_SHORT).show();
				}
            }

        });
        asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
            public void handle(Context context, Exception e, Message m) {
            	if(loadDialog!=null)
            		loadDialog.closeProgressDialog();
                Toast.makeText(_context, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
            }
        });
        asynchronous.start();
    }
	
    /**
     * Loads page aCurrPage of listUrl, finds the row that matches lastPlayIdx, and opens
     * EpisodeAssetActivity with that row's position within the page and all of the page's keys. If
     * no row matches, it only closes the progress dialog.
     */
    private synchronized void getnextdata(final List assetKeys,final int position,final int aCurrPage) {
        Asynchronous asynchronous = new Asynchronous(_context);
        asynchronous.asyncProcess(new AsyncProcess() {
            public int process(final Context context,final  Map<String, Object> inputparameter) throws Exception {

                String parseUrl = listUrl;

                if (systemConfigs == null) {
                    systemConfigs = SystemConfigs.instance(getApplication());

                    if (systemConfigs == null) {
                        return 0;
                    }
                }

                // Pages are 1-based, so page 3 starts at (3 - 1) * 20 = 40. The offset is swapped
                // in only where listUrl contains "start=0".
                int currentCount = (aCurrPage-1) * pageSize;

                if (currentCount != 0) {
                    parseUrl = parseUrl.replace("start=0", "start=" + currentCount);
                }

                SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();

                if (siteConfigs != null) {
                    parseUrl += "&" + siteConfigs.getDownloadSourcesQueryString(getApplication());
                }else{
                	Log.v(TAG, "SiteConfigs is null");
                }

                try {

                    Log.v("==============================", parseUrl);
                    AssetList tmpAssetList = parse(parseUrl);
                    setCallbackParameter("tmpAssetList", tmpAssetList);
                } catch (Exception e) {
                	if(loadDialog!=null)
                		loadDialog.closeProgressDialog();
                	Toast.makeText(context, getString(R.string.get_video_fail), Toast.LENGTH_SHORT);
                }
                return 0;
            }
        });
        asynchronous.asyncCallback(new AsyncCallback() {
            public void callback(final Context context,
                    Map<String, Object> outputparameter, Message m) {
            	 int aPosition = position;
            	 String assetType="";
            	 String assetKey="";
            	 AssetList tmpAssetList = (AssetList) outputparameter.get("tmpAssetList");
                 for (int i = 0; tmpAssetList != null && i < tmpAssetList.getCurrentItemCount(); i++) {
                	 
                     VideoAsset aVideoAsset = tmpAssetList.get(i);
                     // Type "12" matches by show time and other types by idx. If several rows
                     // match, the last one wins. Each row's key is collected either way, so the
                     // position indexes into assetKeys.
                     if("12".equals(asset.getAssetType())){
                    	 if(aVideoAsset.getShowTime().equals(lastPlayIdx)){
                     	   aPosition = i;
                     	   assetType = aVideoAsset.getAssetType();
                    	   assetKey = aVideoAsset.getAssetKey();
                     	}
                     }else{
                    	 if(aVideoAsset.getAssetIdX() == Integer.parseInt(lastPlayIdx)){
                        	 aPosition = i;
                        	 assetType = aVideoAsset.getAssetType();
                        	 assetKey = aVideoAsset.getAssetKey();
                         }
                     }
                	 assetKeys.add(aVideoAsset.getAssetKey());
                 }
     			 if (aPosition != -1) {
					String[] bAssetKeys = new String[assetKeys.size()];
					Intent intent = new Intent();
					intent.setClass(_context, EpisodeAssetActivity.class);
					intent.putExtra("position",aPosition);
					// The cast selects the Serializable overload of putExtra for the String[]
					// array.
					intent.putExtra("assetKeys", (Serializable) assetKeys.toArray(bAssetKeys));
					intent.putExtra("currPage", aCurrPage);
					intent.putExtra("totalPage", totalpage);
					intent.putExtra("listUrl", listUrl);
					intent.putExtra("assetKey", assetKey);
					intent.putExtra("assetType", assetType);
					startActivity(intent);
					if(loadDialog!=null)
						loadDialog.closeProgressDialog();
 				} else {
 					if(loadDialog!=null)
 						loadDialog.closeProgressDialog();
				}
            }

        });
        asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
            public void handle(Context context, Exception e, Message m) {
            	if(loadDialog!=null)
            		loadDialog.closeProgressDialog();
                Toast.makeText(_context, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
            }
        });
        asynchronous.start();
    }

	/**
	 * Appends the next page of listUrl to the adapter. The offset is the current row count, so 40
	 * loaded rows give start=40. loading stays set until the callback or the error handler runs,
	 * and version records listVersion so that a page from a replaced order is ignored.
	 */
	private synchronized void initEpisodeList() {

		Asynchronous asynchronous = new Asynchronous(_context);
		
		footer.findViewById(R.id.listLoading).setVisibility(View.VISIBLE);
		loading = true;
		final int version = listVersion;

		asynchronous.asyncProcess(new AsyncProcess() {

			public int process(final Context context, final Map<String, Object> inputparameter) throws Exception {
				
				String parseUrl = listUrl;
				
				if (systemConfigs == null) {
					systemConfigs = SystemConfigs.instance(getApplication());

					if (systemConfigs == null) {
						return 0;
					}
				}

				int currentCount = ((AssetAdapter) getListAdapter()).getCount();

				if (currentCount != 0) {
					parseUrl = parseUrl.replace("start=0", "start=" + currentCount);
				}
				
				SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();

				if (siteConfigs != null) {
					parseUrl += "&" + siteConfigs.getDownloadSourcesQueryString(getApplication());
				}else{
                	Log.v(TAG, "SiteConfigs is null");
                }

				Log.v("==============================", parseUrl);

				// parse returns null instead of throwing when the fetch or parse fails, so
				// failures usually reach the callback's null branch, which shows the retry button.
				AssetList tmpAssetList = parse(parseUrl);
				setCallbackParameter("tmpAssetList", tmpAssetList);

				return 0;
			}
		});

		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context context, Map<String, Object> outputparameter, Message m) {
				// A page of an order that a sort or refresh replaced is dropped.
				if (version != listVersion) {
					return;
				}
				loading = false;
				AssetList tmpAssetList = (AssetList) outputparameter.get("tmpAssetList");
				AssetAdapter myAdapter = (AssetAdapter) getListAdapter();

				if (tmpAssetList != null) {

					// A total of 0 shows the retry button in place of the spinner.
					totalResultCount = tmpAssetList.getTotalResultCount();
					
					if (totalResultCount == 0) {
						  footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
							footer.findViewById(R.id.btnredata).setVisibility(View.VISIBLE);
					} else {
						if (myAdapter.getCount() == totalResultCount) {
							footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
							footer.findViewById(R.id.btnredata).setVisibility(View.GONE);
						}
					}

					for (int i = 0; i < tmpAssetList.getCurrentItemCount(); i++) {
						myAdapter.add(new SimpleVideoAsset(tmpAssetList.get(i),getApplication()));
					}
				} else {
					footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
					footer.findViewById(R.id.btnredata).setVisibility(View.VISIBLE);
				}
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
				// Ceiling division: 45 results give (45 + 19) / 20 = 3 pages. currPage is the
				// number of loaded pages, so 45 rows give 3 and 40 rows give 2.
				totalpage = (totalResultCount + pageSize - 1) / pageSize;

				currPage = myAdapter.getCount() % pageSize > 0 ? myAdapter.getCount() / pageSize + 1
						: myAdapter.getCount() / pageSize;
				Button txtsort = (Button) head.findViewById(R.id.sorttxt);
				// The tag holds the order that the next click switches to, and the icon reflects
				// the current order.
				if(listUrl.indexOf("desc")!=-1){
				   txtsort.setBackgroundResource(R.drawable.stamp);
				   txtsort.setTag("asc");
				}else{
				   txtsort.setBackgroundResource(R.drawable.butt);	
				   txtsort.setTag("desc");
				}
				
				// The listener is set again after each page, so it scans the rows loaded so far.
				TextView txtHistroy = (TextView) findViewById(R.id.histroy);
				txtHistroy.setOnClickListener(new TextView.OnClickListener() { 
					public void onClick(View v) {
						
						List assetKeys = new ArrayList();
						int aPosition = -1;
						String assetKey="";
						if(getListAdapter().getCount()>0){
							for (int i = 0; i < getListAdapter().getCount(); i++) {
								 SimpleVideoAsset simpleVideoAsset = ((AssetAdapter) getListAdapter()).getItem(i);
								 if("12".equals(assetType)){
									 if(simpleVideoAsset.getShowTime().equals(lastPlayIdx)){
		                            	   aPosition = i;
		                            	   assetKey = simpleVideoAsset.getAssetKey();
		                            	}
		                         }else{
		                        	 if(simpleVideoAsset.getAssetIdX() == Integer.parseInt(lastPlayIdx)){
		                            	 aPosition = i;
		                            	 assetKey = simpleVideoAsset.getAssetKey();
		                             }
		                         }
		                    	 assetKeys.add(simpleVideoAsset.getAssetKey());
							}
						}
						
						// The entry is already loaded, so EpisodeAssetActivity opens at its row
						// directly.
						if (aPosition != -1) {
							String[] bAssetKeys = new String[assetKeys.size()];
							Intent intent = new Intent();
							intent.setClass(_context, EpisodeAssetActivity.class);
							intent.putExtra("position", aPosition);
							intent.putExtra("assetKeys",(Serializable) assetKeys.toArray(bAssetKeys));
							intent.putExtra("currPage", currPage);
							intent.putExtra("totalPage", totalpage);
							intent.putExtra("listUrl", listUrl);
							intent.putExtra("assetKey", assetKey);
							intent.putExtra("assetType", assetType);
							startActivity(intent);
		 				}else{
		 					// If lastPlayIdx equals the asset's last show time (type "12") or its
		 					// total episode count, a toast is shown instead of a server lookup.
		 					// Otherwise getCurrAsset fetches the page that holds the entry.
		 					boolean notLastItem = true;
		 					if("12".equals(assetType)){
		 						if(asset.getShowTime().equals(lastPlayIdx)){
		 							notLastItem = false;
		 	                	}
		                     }else{
		                    	 if(asset.getTotal() == Integer.parseInt(lastPlayIdx)){
		                    		 notLastItem = false;
		                         }
		                     }
		 					if(notLastItem){
		 						getCurrAsset();
		 					}else{
		 						Toast.makeText(_context, getString(R.string.last_idx), Toast.LENGTH_SHORT).show();
		 					}
						}
					}
				}); 
			}
		});

		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context context, Exception e, Message m) {
				loading = false;
				Toast.makeText(_context, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
				footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				footer.findViewById(R.id.btnredata).setVisibility(View.VISIBLE);
			}
		});
		asynchronous.start();
	}

	/**
	 * Renders each episode row. items is the same list handed to ArrayAdapter, so add and clear
	 * through the adapter are seen here.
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
			View v = convertView;
			// Reuses the recycled row view when the list offers one.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.episodeassetrow, null);
			}
			SimpleVideoAsset asset = items.get(position);
			if (asset != null) {
				ImageView imageView = (ImageView) v
						.findViewById(R.id.assetImage);
				if (imageView != null) {

					// The row first shows a placeholder and takes its image URL as a tag. The late
					// callback looks up the view by that URL, so a recycled row that now shows
					// another episode keeps its own image.
					imageView.setImageResource(R.drawable.loading72_40);
					imageView.setTag(asset.getBigImageUrl());

					Bitmap cachedImage = AsyncImageLoader.instance()
							.loadBitmap(asset.getBigImageUrl(),
									new AsyncImageLoader.ImageCallback1() {
										public void imageLoaded(
												Bitmap imageBitmap,
												String imageUrl) {
											ImageView imageViewByTag = (ImageView) getListView()
													.findViewWithTag(imageUrl);
											if (imageViewByTag != null) {
												imageViewByTag
														.setImageBitmap(imageBitmap);
											}
										}
									});

					if (cachedImage != null) {
						imageView.setImageBitmap(cachedImage);
					}
				}

				TextView tt = (TextView) v.findViewById(R.id.toptext);
				if (tt != null) {
					String assetName = asset.getDisplayName();
					tt.setText(assetName);
				}

				TextView description = (TextView) v
						.findViewById(R.id.description);
				if (description != null) {
					String assetDescription = asset.getAssetDescription();

					// A blank description hides its view, and a non-blank one shows it again,
					// because recycled rows keep their earlier visibility.
					if (assetDescription.trim().length() == 0) {
						description.setVisibility(View.GONE);
					} else {
						description.setVisibility(View.VISIBLE);
					}
					description.setText(assetDescription);
				}
			}

			Log.e(TAG, "====="+position+","+totalResultCount);
			// Infinite scroll: rendering the last row requests the next page while fewer than
			// totalResultCount rows are loaded and no page is already loading. Once all rows are
			// loaded, the footer spinner is hidden instead.
			if (position == getCount() - 1) {
				Log.v(TAG, "Getting more data at position  " + position);
				if (getCount() < totalResultCount) {
					if (!loading) {
						initEpisodeList();
					}
				} else {
					footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
				}
			}

			return v;
		}

	}

	/**
	 * Fetches assetsListUrl with GET and fills an AssetList through AssetListSaxHandler. Any
	 * exception, including a null stream, is caught and null is returned, and callers treat null
	 * as a failed fetch. Channel, package name and a stored activation value are appended to every
	 * request.
	 */
	public AssetList parse(String assetsListUrl) {

        AssetList results = new AssetList();
        
        AssetListSaxHandler saxHandler = new AssetListSaxHandler(this, results);
        // 附加渠道、包名和激活信息参数
        assetsListUrl += "&partner=" + getString(R.string.partner)+"&packagename="+getPackageName()+"&s="+PreferenceSetting.getSharedPreferences(getApplication(), AppActiveUtil.ACTIVEINFO_KEY, new String(AppActiveUtil.S));
        
        try {

            InputStream inputStream  = KSHttpClient.getStreamFromGet(assetsListUrl); 
            if (inputStream == null) {
                throw new IOException("inputStream is null:"+assetsListUrl);
            }

            SAXParserFactory factory = SAXParserFactory.newInstance();
            try {
                // Asks the parser not to load external general or parameter entities.
                factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Exception e) {
                // 解析器不支持这些特性时沿用默认设置
            }
            SAXParser parser = factory.newSAXParser();

            parser.parse(inputStream, saxHandler);
        } catch (Exception e) {
            e.printStackTrace();
            results = null;
        }
        return results;
    } 
	
	/**
	 * Posts the ids voted before, from the old preference file, on a background thread. Only a 200
	 * response whose body is "ok" once CRLFs are removed deletes the file. Otherwise the file
	 * stays, and the next getVote sends the same ids again.
	 */
	private void commitHistoryVote(final File file, final String assetids,final String usercode,final String deviceid,final String mac) {
		final String url = InterfaceConstants.HISTORYVOTEURL;  
		final NameValuePair[] data = { new NameValuePair("assetids", assetids),
				new NameValuePair("usercode", usercode),
				new NameValuePair("deviceid", deviceid),
				new NameValuePair("mac", mac) };
		new Thread() { 
			public void run() {
				HttpClient httpClient = new HttpClient();
				PostMethod postMethod = new PostMethod(url);
				postMethod.setRequestBody(data);
				try {
					int statusCode = httpClient.executeMethod(postMethod);
					if (statusCode == 200) {
						String str = StringUtil.replace(postMethod.getResponseBodyAsString(),"\r\n","");
						if("ok".equals(str)){
							file.delete();
						}
					}
				} catch (Exception ex) {
				}
				postMethod.releaseConnection();
			}
		}.start();
	}

	/**
	 * Reads or casts a vote for the current asset: type "0" with isshow true only reads the
	 * counts, and "1" and "2" cast a like or a dislike. Results reach myVoteUpdateHandler as a
	 * Message. A cast vote is stored in NEW_PREFS_NAME under the asset id before the request runs,
	 * and a stored entry turns a later cast into MSG_ALVOTE with no request.
	 */
	public void getVote(final String type, final boolean isshow) {
		
		String OLD_PREFS_NAME = getString(R.string.prefs_name);
		String NEW_PREFS_NAME = InterfaceConstants.NEW_PREFS_NAME;
		
		TelephonyManager tm = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
		String deviceId = tm.getDeviceId();
		// With no device id, the current time in milliseconds is sent in its place.
		if(deviceId==null || deviceId.trim().length()==0){
		    deviceId = String.valueOf(System.currentTimeMillis());
		}
		String mac = "";
		// If the Wi-Fi service or its info is unavailable, mac stays empty.
		try {
			WifiManager wifi = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wifi.getConnectionInfo();
			mac = info.getMacAddress();
		}catch(Exception e){}
		
		// If the old preference file exists, its keys are sent as the ids voted before. Keys "a"
		// and "b" are joined into "a,b," and the trailing comma is cut off.
		File file = new File("/data/data/" + getPackageName().toString() + "/shared_prefs", OLD_PREFS_NAME+".xml");
		if(file.exists()){
			SharedPreferences settings = getSharedPreferences(OLD_PREFS_NAME, MODE_PRIVATE);
			    String assetids="";
		        String [] votedIds = settings.getAll().keySet().toArray(new String [settings.getAll().size()]);
		        for(int i=0;i<votedIds.length;i++){
		        	assetids = assetids+String.valueOf(votedIds[i])+",";
		        }
		        // A file with no entries has nothing to send.
		        if(votedIds.length>0){
		        	assetids = assetids.substring(0,assetids.length()-1);
		        	commitHistoryVote(file,assetids,UserService.getInstance().getUsername(),deviceId,mac);
		        }
		}
		SharedPreferences settings = getSharedPreferences(NEW_PREFS_NAME, MODE_PRIVATE);
		final String assetid = asset.getAssetId() + "";
		String cookValue = settings.getString(assetid, "");
		Log.v("message","type:"+type+"assetid="+assetid+"cookValue="+cookValue);
		
		if (isshow || "".equals(cookValue)) {
			final String voteUrl = InterfaceConstants.VOTEURL + "&assetid="+ assetid + "&assettype="+ asset.getAssetType()
					+ "&type="+ type + "&usercode=" + UserService.getInstance().getUsername() + "&deviceid=" + deviceId + "&mac=" + mac;
			Log.v("sentvoteUrl=",voteUrl);
			final String aDeviceId = deviceId;
			final String aMac = mac;
			final String usercode = UserService.getInstance().getUsername();
			// Only a real vote is stored; showing the counts leaves the preference untouched.
			if (!isshow) {
				SharedPreferences.Editor editor = settings.edit();
				editor.putString(asset.getAssetId()+"",deviceId+","+mac+","+UserService.getInstance().getUsername()+","+type);
				editor.commit();
			}
			new Thread() {
				public void run() {

					Map votemes = new HashMap();

					Message m = Message.obtain(myVoteUpdateHandler);
					try {
						// Any failure in the request or in reading goodrate, badvoter or goodvoter
						// sends MSG_NETWORK_PROBLEM and stops before a success message is built.
						JSONObject json = new JSONObject(KSHttpClient.getStringFromGet(voteUrl)); 
						votemes.put("goodrate", json.get("goodrate").toString());
						votemes.put("badvoter", json.get("badvoter").toString());
						votemes.put("goodvoter", json.get("goodvoter").toString());
						votemes.put("type", type);
						votemes.put("usercode", usercode);
						votemes.put("deviceid", aDeviceId);
						votemes.put("mac", aMac);
					} catch (Exception ex) {
						ex.printStackTrace();
						m.what = MSG_NETWORK_PROBLEM;
						m.sendToTarget();
						return;
					}

					if (isshow) {
						m.what = MSG_SHOW;
					} else {
						m.what = MSG_VOTE;
					}

					m.obj = votemes;
					m.sendToTarget();
				}
			}.start();
			// A cast vote is also shared through ShareFactory, with one label for "1" and another
			// for any other type.
			if(!type.equals("0")){
				String voteLabel = "";
				if(type.equals("1")){
					voteLabel=",好片";
				}else{
					voteLabel=",烂片";
				}
				 String viewurl = SiteViewUrl.getAssetUrl4W(asset.getAssetType(),asset.getAssetKey(),_context);
				 String mytext = "评价了  "+asset.getAssetName()+voteLabel+"! #视频快手分享# "+viewurl;
				 ShareFactory sf = ShareFactory.getInstance();
				 sf.sync(mytext,1, _context,asset.getSmallPhotoImageUrl());
			}
		} else {
			Message m = Message.obtain(myVoteUpdateHandler);
			m.what = MSG_ALVOTE;
			m.sendToTarget();
		}
	}

	/**
	 * Created as a field of the activity, so it runs on the main thread and may touch views.
	 * goodrate is a fraction scaled to a percentage and truncated: 0.756 becomes 75. The vote
	 * count is badvoter plus goodvoter, and when both are 0 the no-vote text is shown instead.
	 */
	Handler myVoteUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			ProgressBar pgb = (ProgressBar) findViewById(R.id.pgbrating);
			TextView txtrating = (TextView) findViewById(R.id.txtratingNum);
			
			String NEW_PREFS_NAME = InterfaceConstants.NEW_PREFS_NAME;
			SharedPreferences settings = getSharedPreferences(NEW_PREFS_NAME, MODE_PRIVATE);
			
			switch (msg.what) {
			case MSG_ALVOTE:
				txtrating.setText(_context
						.getString(R.string.alreadyvote));
				break;
			case MSG_NETWORK_PROBLEM:
				if (txtrating != null) {
					txtrating.setText(R.string.novote);
				}
				break;
			default:
				Map vote = (Map) msg.obj;
				if (vote != null) {
					int progress = (int) (Double.parseDouble(vote.get(
							"goodrate").toString()) * 100);
					int badvoter = Integer.parseInt(vote.get("badvoter").toString().trim());
					int goodvoter = Integer.parseInt(vote.get("goodvoter").toString().trim());
					if (badvoter == 0 && goodvoter == 0) {
						txtrating.setText(_context.getString(R.string.novote));
					} else {
						txtrating.setText(progress + "%/" + (badvoter+goodvoter) + "人投票");
						pgb.setProgress(progress);
						pgb.setSecondaryProgress(100);
					}
				}
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Switches the list order using the tag that initEpisodeList set: "asc" swaps "desc" for "asc"
	 * in listUrl, and "desc" does the reverse. Then it reloads the list from the first page.
	 */
	View.OnClickListener sortOnClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			if (listUrl != null && !"".equals(listUrl)) {
				
				if(v.getTag().equals("asc")){
					listUrl = StringUtil.replace(listUrl,"desc","asc");
				}
				else  if(v.getTag().equals("desc")){
					listUrl =  StringUtil.replace(listUrl,"asc","desc");
				}
				
                // The count and rows are reset first, and a page still loading is dropped when it
                // arrives. initEpisodeList takes its start offset from the adapter size, so stale
                // rows would skip the start of the new order.
                totalResultCount = 0;
                ((AssetAdapter) getListAdapter()).clear();
                listVersion++;
                initEpisodeList();
			}
		}
	};
	
	/**
	 * Run from the refresh menu item.
	 */
	View.OnClickListener refreshListener = new View.OnClickListener() {
        public void onClick(View v) {
            // Same reset as sorting, but it reloads the asset itself, which rebuilds the header
            // and list. A page still loading is dropped when it arrives.
            totalResultCount = 0;
            ((AssetAdapter) getListAdapter()).clear();
            listVersion++;
            initAsset();
        }
    };
    
	/**
	 * Casts a like ("1") or a dislike ("2") vote.
	 */
	View.OnClickListener onVoteClickListener = new View.OnClickListener() {
		public void onClick(View view) { 
			switch (view.getId()) {
			case R.id.btnlike:
				getVote("1",false);
				break;
			case R.id.btnnolike:
				getVote("2",false); 
				break; 
			}
		}
	};
	
	/**
	 * Opens CheckInActivity with the asset's ids, name, code, type, key and image URL. Any
	 * exception while building the intent, such as one caused by asset still being null, shows the
	 * check-in toast.
	 */
	View.OnClickListener checkInOnClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {  

			CheckInMethods checkInMethods = new CheckInMethods();
			try {

				Intent intent = new Intent();
				intent.setClass(_context, CheckInActivity.class);
				intent.putExtra("itemid", asset.getItemId());
				intent.putExtra("assetid", asset.getAssetId());
				String assetname = checkInMethods.findAssetName(asset,asset,getApplication());
				intent.putExtra("assetname", assetname);
				intent.putExtra("assetcode", asset.getAssetCode().trim());
				intent.putExtra("assettype", asset.getAssetType().trim());
				intent.putExtra("assetKey", asset.getAssetKey().trim());
				intent.putExtra("bigimageurl",asset.getBigImageUrl());
				startActivity(intent);
			} catch (Exception e) {
				checkInMethods.getCheckInToast(2,_context);
			}

		}
	};
	
	  
	  /**
	   * The share dialog's slide-in animation, created in onCreate.
	   */
	  Animation showDialog ;

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// The header view added in onCreate takes list position 0, so one is subtracted. A click
		// on the header gives i equal to -1 and one on the footer i equal to the item count, and
		// the check below ignores both.
		int i = position - 1;
		Log.v(TAG, "Starting EpisodeAssetActivity at position" + i);
		if (i >= 0 && i < getListAdapter().getCount()) {
			SimpleVideoAsset asset = ((AssetAdapter) getListAdapter())
					.getItem(i);
			Intent intent = new Intent();
			
			// All loaded keys are passed, so EpisodeAssetActivity can move between episodes;
			// position indexes into this array.
			String[] assetKeys = new String[((AssetAdapter) getListAdapter())
					.getCount()];
			for (int i1 = 0; i1 < ((AssetAdapter) getListAdapter()).getCount(); i1++) {
				assetKeys[i1] = ((AssetAdapter) getListAdapter()).getItem(i1)
						.getAssetKey();
			}
			intent.setClass(this, EpisodeAssetActivity.class);
			intent.putExtra("position", i);
			intent.putExtra("assetKeys", assetKeys);
			intent.putExtra("currPage", currPage);
			intent.putExtra("totalPage", totalpage);
			intent.putExtra("listUrl", listUrl);
			intent.putExtra("assetKey", asset.getAssetKey());
			intent.putExtra("assetType", asset.getAssetType());
			startActivity(intent);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.assetmenu, menu);
		return true;
	}

	/**
	 * The refresh item reuses refreshListener, passing the menu item's view if one is found.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menu_refresh:
			refreshListener.onClick(findViewById(R.id.menu_refresh));
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
