/*
 * Shows the details of one video asset and lets the user step to the previous, next, first or last
 * asset of a paged list by relaunching itself with a new position. The asset itself comes from the
 * inherited initData and getAsset. init loads it through Asynchronous, then builds the detail
 * views and navigation buttons and calls getPlayUrl. The loaded list keys travel between instances
 * as Intent extras: assetKeys, position, currPage, totalPage and listUrl. When a step leaves the
 * keys held, getData fetches another page of 20 on a new thread. That thread parses the XML and
 * posts to myViewUpdateHandler, which merges the keys and relaunches. DLNA and cloud-share buttons
 * let the user pick a source URL and send it onward.
 */
package com.allavel.vodapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.common.AssetList;
import com.allavel.common.AssetListSaxHandler;
import com.allavel.common.ConvertUtil;
import com.allavel.common.HtmlUtil;
import com.allavel.common.KSHttpClient;
import com.allavel.common.Log;
import com.allavel.common.ObtainVideoService;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.SiteConfigs;
import com.allavel.common.SiteUrls;
import com.allavel.common.SystemConfigs;
import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.common.entity.VideoUrl;
import com.allavel.dlna.DlnaControlActivity;
import com.allavel.other.PreferenceSettingActivity;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

public class EpisodeAssetActivity extends AssetActivity {
	
	private EpisodeAssetActivity _context;
	private String TAG = "EpisodeAssetActivity";
	/**
	 * Id of the most recently started fetch thread. A successful fetch posts its page only while
	 * its own id still matches, so an older thread that finishes later is dropped.
	 */
	private long validDataThreadId = -1;
	/**
	 * Index into assetKeys of the asset being shown.
	 */
	private int position = 0;
	/**
	 * Keys of every list page held, in list order. After a merge it can span more than one page,
	 * so its length can exceed 20.
	 */
	private String[] assetKeys = null;
	private String assetType = "";
	/**
	 * List query URL. getData requires it to contain "start=" followed later by "&rows". Whether
	 * it contains "desc" reverses which way the Pre and Next buttons move through assetKeys.
	 */
	private String listUrl = "";
	/**
	 * One-based number of the list page the current position belongs to, used to compute the fetch
	 * offset.
	 */
	private int currPage;
	private int totalPage;
	/**
	 * Director and actor names split out of the asset, offered as search terms by the search
	 * button.
	 */
	private final List<String> directorsAndActors = new ArrayList<String>();
	/**
	 * Kept apart from the codes -1, 0 and 1 that getData posts, so the handler can tell a plain
	 * toast from a page result.
	 */
	private final int MSG_TOAST = 2;
	
	/**
	 * Reads the navigation state from the launching Intent. Missing int extras default to 0, and
	 * missing string extras are null.
	 */
	public void onCreate(Bundle savedInstanceState){
		setContentView(R.layout.move_asset_activity_head);
		super.onCreate(savedInstanceState);
		Log.v(TAG, "Working");
		_context = this;
		position = this.getIntent().getIntExtra("position", 0);
		assetKeys = this.getIntent().getStringArrayExtra("assetKeys");
		assetType = this.getIntent().getStringExtra("assetType");
		listUrl = this.getIntent().getStringExtra("listUrl");
		currPage = this.getIntent().getIntExtra("currPage", 0);
		totalPage = this.getIntent().getIntExtra("totalPage", 0);
		Log.v("====================", "currPage="+currPage+",totalPage="+totalPage);
		
		//云分享与DLNA按钮
		if("true".equals(getString(R.string.setting_cloudshare_machinecode_display))){
			TextView cloudShare_btn = (TextView)findViewById(R.id.cloudShare_button);
			TextView dlna_btn = (TextView)findViewById(R.id.dlna_button);
			TextView applabel = (TextView)findViewById(R.id.applabel);
			if(applabel != null){
				applabel.setVisibility(View.GONE);
			}
			if(cloudShare_btn != null){
				cloudShare_btn.setVisibility(TextView.GONE);	
				cloudShare_btn.setOnClickListener(cloudShareListener);
			}
			if(dlna_btn != null){
				dlna_btn.setVisibility(TextView.VISIBLE);
				dlna_btn.setOnClickListener(dlnaListener);
			}
		}
		
		// Passing false builds the views once the asset has loaded.
		init(false);			
	}
	
	/**
	 * Moves position through assetKeys, fetching a neighbouring page when the step leaves the keys
	 * held. In a "desc" list Pre increments and Next decrements. Stepping past the end raises
	 * currPage and calls getData(-1), so the page is appended. Stepping below zero lowers currPage
	 * and calls getData(1), so the page is prepended. Example: in an ascending list with 20 keys
	 * at position 19 on page 1, Next makes position 20 and currPage 2. getData(-1) then fetches
	 * start=20, the handler appends 20 keys, and position 20 lands on the first new key.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getId() == R.id.btnPre){
				if(listUrl.indexOf("desc") != -1){
					position++;
					if(position == assetKeys.length){
						currPage++;
						getData(-1);
						return;
					}
				}else{
					position--;
					if(position < 0){
						currPage--;
						getData(1);
						return;
					}
				}						
			}else if(v.getId() == R.id.btnNext){
				if(listUrl.indexOf("desc") != -1){
					position--;
					if(position < 0){
						currPage--;
						getData(1);
						return;
					}
				}else{
					position++;
					if(position == assetKeys.length){
						currPage++;
						getData(-1);
						return;
					}
				}								
			}else if(v.getId() == R.id.btnFirst){
				// First and Last clear assetKeys when the list has several pages, so the handler
				// replaces the keys with just the fetched page. In a "desc" list First goes to
				// page totalPage and Last to page 1, the reverse of ascending order.
				if(listUrl.indexOf("desc") != -1){
					if(totalPage == 1){
						position = assetKeys.length-1;
					}else{
						assetKeys = null;
						currPage = totalPage;
						getData(1);
						return;
					}
				}else{
					if(totalPage == 1){
						position = 0;
					}else{
						assetKeys = null;
						currPage = 1;
						getData(1);
						return;
					}
				}						
			}else if(v.getId() == R.id.btnLast){
				if(listUrl.indexOf("desc") != -1){
					if(totalPage == 1){
						position = 0;
					}else{
						assetKeys = null;
						currPage = 1;
						getData(1);
						return;
					}
				}else{
					if(totalPage == 1){
						position = assetKeys.length-1;
					}else{
						assetKeys = null;
						currPage = totalPage;
						getData(1);
						return;
					}
				}						
			}
			
			// Reached only when the new position lies inside assetKeys. The activity relaunches
			// itself and finishes instead of redrawing in place.
			Intent intent = new Intent();
			intent.setClass(_context, EpisodeAssetActivity.class);
			intent.putExtra("position", position);
			intent.putExtra("assetKeys", assetKeys);
			intent.putExtra("assetKey", assetKeys[position]);
			intent.putExtra("assetType", assetType);
			intent.putExtra("currPage", currPage);
			intent.putExtra("totalPage", totalPage);
			intent.putExtra("listUrl", listUrl);
			// The immediate-play flag is forwarded once and then reset, so it carries only the
			// jump started from onActivityResult.
			if(immediatePlay == IMMEDIATE_PLAY_TRUE){
				intent.putExtra("immediatePlay", IMMEDIATE_PLAY_TRUE);
				immediatePlay = IMMEDIATE_PLAY_FALSE;
			}
			startActivity(intent);
			finish();
		}
		
	};
	
	/**
	 * Built as a field initializer on the main thread, so with the no-argument Handler constructor
	 * its messages are handled on the main looper. That is why getData's worker thread posts here
	 * instead of touching views.
	 */
	Handler myViewUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			// msg.obj is an AssetList for codes -1 and 1, a String for MSG_TOAST, and null for the
			// failure code 0.
			AssetList tmpAssetList = msg.obj instanceof AssetList ? (AssetList)msg.obj : null;
			switch (msg.what) {
			// Appends the fetched keys after the existing ones. position needs no change because
			// it already points one past the old end, which is the first appended key.
			case -1:
				if(tmpAssetList != null){
					List<Object> keyList = new ArrayList<Object>();
					if(assetKeys != null){
						for(int i=0;i<assetKeys.length;i++){
							keyList.add(assetKeys[i]);
						}
					}						
					for(int i=0;i<tmpAssetList.getCurrentItemCount();i++){
						keyList.add(tmpAssetList.get(i).getAssetKey());
					}
					assetKeys = new String[keyList.size()];
					for(int i=0;i<keyList.size();i++){
						assetKeys[i] = keyList.get(i).toString();
					}					
				}
				break;
			case 0:
				// getData has already rolled back currPage, position and assetKeys before posting
				// this code, so only the toast is needed.
				Toast.makeText(EpisodeAssetActivity.this, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
				break;
			// Puts the fetched keys before the existing ones and shifts position by the fetched
			// count. Example: position -1 with a 20-key page prepended becomes 19, the last key of
			// that page.
			case 1:
				if(tmpAssetList != null){
					List<Object> keyList = new ArrayList<Object>();
					for(int i=0;i<tmpAssetList.getCurrentItemCount();i++){
						keyList.add(tmpAssetList.get(i).getAssetKey());
					}
					if(assetKeys != null){
						for(int i=0;i<assetKeys.length;i++){
							keyList.add(assetKeys[i]);
						}
						position += tmpAssetList.getCurrentItemCount();								
						// currPage names the last page held again, which a step past the end counts from.
						currPage++;
					}else{
						// A null assetKeys means a First or Last jump. Page 1 starts at its first
						// key, and any other page, reached only as totalPage, starts at its last.
						if(currPage == 1){
							position = 0; 
						}else{
							position = tmpAssetList.getList().size()-1;
						}
					}						
					assetKeys = new String[keyList.size()];
					for(int i=0;i<keyList.size();i++){
						assetKeys[i] = keyList.get(i).toString();
					}
				}
				break;
			case MSG_TOAST:
			{
				String toastString = (String) msg.obj;
				Toast.makeText(_context, toastString, Toast.LENGTH_LONG).show();
			}
				break;
			}
			// Any message other than 0 and MSG_TOAST relaunches this activity on assetKeys[position]. A null
			// array or an out-of-range index is caught and shown as the network-problem toast.
			if(msg.what != 0 && msg.what != MSG_TOAST){
				try{
					Intent intent = new Intent();
					intent.setClass(_context, EpisodeAssetActivity.class);
					intent.putExtra("position", position);
					intent.putExtra("assetKeys", assetKeys);
					intent.putExtra("assetKey", assetKeys[position]);
					intent.putExtra("assetType", assetType);
					intent.putExtra("currPage", currPage);
					intent.putExtra("totalPage", totalPage);
					intent.putExtra("listUrl", listUrl);
					intent.putExtra("immediatePlay", immediatePlay);
					startActivity(intent);
					finish();
				}catch(Exception e){
					Toast.makeText(EpisodeAssetActivity.this, getString(R.string.network_problem), Toast.LENGTH_SHORT).show();
				}
			}
			super.handleMessage(msg);
		}
	};	
	
	/**
	 * Starts a background fetch of page currPage. item becomes the message code: -1 appends and 1
	 * prepends or replaces. synchronized only covers creating and registering the thread, not the
	 * fetch itself.
	 */
	protected synchronized void getData(final int item) {
		Thread t = new Thread() {

			public void run() {
				// Page size is fixed at 20. Example: currPage 3 gives start=40.
				int currentCount = (currPage - 1) * 20;
				// Cuts from "start=" up to "&rows" and replaces it. Example: "...start=20&rows=20"
				// with currPage 3 becomes "...start=40&rows=20". If either marker is missing,
				// substring throws and the thread ends without posting anything.
				String replaceStr = listUrl.substring(listUrl.indexOf("start="), listUrl.indexOf("&rows")) ;
				listUrl = listUrl.replace(replaceStr, "start=" + currentCount);
				Log.v("===============", "listUrl="+listUrl);
				
				AssetList tmpAssetList = parse(listUrl);
				
				// On failure the thread undoes the click's changes before reporting. currPage is
				// moved back opposite to item, or reloaded from the Intent after a First or Last
				// jump. position and assetKeys are reloaded from the Intent that launched this
				// instance. These writes happen on the worker thread.
				if (tmpAssetList == null) {
					Message m = Message.obtain(myViewUpdateHandler);
					m.what = 0;
					if(assetKeys == null){
						currPage = getIntent().getIntExtra("currPage", 0);
					}else{
						if(item == -1){
							currPage--;
						}else if(item == 1){
							currPage++;
						}
					}
					position = getIntent().getIntExtra("position", 0);
					assetKeys = getIntent().getStringArrayExtra("assetKeys");
					m.sendToTarget();
					return;
				}
				// The failure branch above runs without this check, so even a superseded thread
				// rolls back state and shows the toast.
				if (validDataThreadId == getId()) {
					Message m = Message.obtain(myViewUpdateHandler);
					m.what = item;
					m.obj = tmpAssetList;
					m.sendToTarget();
				}
			}
		};
		// The id is recorded before start so the thread's own check compares against it.
		validDataThreadId = t.getId();
		Log.v(TAG, "Change DataThreadId to " + validDataThreadId);
		t.start();
	}
	
	/**
	 * Downloads the list over HTTP and fills an AssetList through AssetListSaxHandler. Any
	 * failure, including a null stream or a parse error, is printed and returns null, which
	 * getData treats as a network problem.
	 */
	public AssetList parse(String assetsListUrl) {
		AssetList results = new AssetList();
		AssetListSaxHandler saxHandler = new AssetListSaxHandler(this, results);
		try {
			InputStream in = KSHttpClient.getStreamFromGet(assetsListUrl);
			if (in == null) {
				throw new IOException("inputStream is null:" + assetsListUrl);
			}
			SAXParserFactory factory = SAXParserFactory.newInstance();
			// 不解析外部实体
			try {
				// If the parser rejects either feature, the exception is ignored and parsing
				// continues with its defaults.
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception ignored) {
			}
			SAXParser sp = factory.newSAXParser();
			sp.parse(in, saxHandler);
		} catch (Exception e) {
			e.printStackTrace();
			results = null;
		}
		return results;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onPause(){
		super.onPause();		
	}
	
	/**
	 * The refresh menu item reloads the asset through init(true), which skips rebuilding the views
	 * but still calls getPlayUrl.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		
			case R.id.menu_refresh:{
				refreshListener.onClick(findViewById(R.id.menu_refresh));
				result = true;
				}
			break;
		default:
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}
	
	View.OnClickListener refreshListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			init(true);
		}
	};
	
	public void initData() {
		super.initData();
	}
	
	public void initUI(){
		super.initUI();
	}
	
	/**
	 * Registers a process step, a callback and an exception handler on one Asynchronous, then
	 * starts it. refresh only decides whether the callback builds the views. Both failure paths
	 * show a dialog whose retry calls init(false) again.
	 */
	private void init(final boolean refresh){
		final Asynchronous asynchronous = new Asynchronous(_context);
		asynchronous.setLoadingMsg(getString(R.string.get_videoinfo_ing));
		asynchronous.asyncProcess(new AsyncProcess(){

			@Override
			public int process(Context _context,
					Map<String, Object> inputparameter) throws Exception {
				initData();
				// A null asset here makes the callback show the retry dialog.
				setCallbackParameter("videoAsset", getAsset());
				// In low-bitrate mode the asset is accepted as soon as any site with bitrate level
				// 0 has a code contained in the asset's source code. Otherwise "lowbitrateModel"
				// is set to "false", and the callback shows a toast and finishes. A null asset or
				// source code skips the check.
				boolean lowbitrateModel = PreferenceSetting.getLowbitrateModel(_context);
				if(lowbitrateModel){
					if(getAsset() != null && getAsset().getAssetSourceCode() != null){
						SystemConfigs systemConfigs = SystemConfigs.instance(getApplication());
				    	SiteConfigs siteConfigs = systemConfigs.getSiteConfigs();
						List<SiteConfigs.Site> siteConfigList = siteConfigs.getSiteConfigs();
						for(int i=0;i<siteConfigList.size();i++){
							SiteConfigs.Site site = siteConfigList.get(i);
							if(site.getBitratelevel() == 0 && getAsset().getAssetSourceCode().contains(site.getCode())){
								return 0;
							}
						}
						setCallbackParameter("lowbitrateModel", "false");
					}
				}
				return 0;
			}
			
		});
		asynchronous.asyncCallback(new AsyncCallback(){

			@Override
			public void callback(final Context _context,
					Map<String, Object> outputparameter, Message m) {
				VideoAsset videoAsset = (VideoAsset)outputparameter.get("videoAsset");
				if(videoAsset == null){
					AlertDialog dlg = new AlertDialog.Builder(_context)
					.setIcon(R.drawable.ksicon)
					.setTitle(R.string.app_name)
					.setMessage(R.string.get_videoinfo_fail)
					.setPositiveButton(R.string.get_videoinfo_retry,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									init(false);
								}
							})
					.setNegativeButton(R.string.get_videoinfo_goback,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									EpisodeAssetActivity.this.finish();
								}
							}).create();
					dlg.show();
				}else{
					String lowbitrateModel = (String)outputparameter.get("lowbitrateModel");
					if("false".equals(lowbitrateModel)){
						Toast.makeText(_context, getString(R.string.get_videoinfo_nolowbitrateModel), Toast.LENGTH_LONG).show();
						EpisodeAssetActivity.this.finish();
						return;
					}
					
					// The asset is read again through getAsset instead of the callback's
					// videoAsset.
					if (getAsset() != null) {
						if(!"true".equals(getString(R.string.setting_cloudshare_machinecode_display))){
							TextView cloudShareSwitch = (TextView)findViewById(R.id.cloudShare_button);
							if(cloudShareSwitch != null){
								cloudShareSwitch.setVisibility(View.GONE);
							}
						}
						// On refresh the existing views are kept, and only getPlayUrl runs again.
						if(!refresh){
							initUI();//初始化界面元素
							
							TextView assetNameView = (TextView) findViewById(R.id.assetName);
					    	assetNameView.setText(displayName);
					    	
					    	LinearLayout root = (LinearLayout)findViewById(R.id.root);					    
							LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
							// inflate with a non-null root attaches the layout and returns root,
							// so tabRoot.findViewById searches the whole tree.
							View tabRoot = vi.inflate(R.layout.episodeasset_activity, root);
							// Asset type "10" shows director, actor, year, category and search and
							// hides the navigation block. Other types get the four navigation
							// buttons.
							if(getAsset().getAssetType().equals("10")){
								findViewById(R.id.llSet).setVisibility(View.GONE);								
								findViewById(R.id.assetDirector).setVisibility(View.VISIBLE);
								findViewById(R.id.assetActor).setVisibility(View.VISIBLE);
								findViewById(R.id.assetYear).setVisibility(View.VISIBLE);
								findViewById(R.id.assetCategory).setVisibility(View.VISIBLE);
								findViewById(R.id.search_dir_act_btn).setVisibility(View.VISIBLE);
							}else{
								Button btnPre = (Button)tabRoot.findViewById(R.id.btnPre);
								Button btnNext = (Button)tabRoot.findViewById(R.id.btnNext);
								btnPre.setCompoundDrawablesWithIntrinsicBounds(R.drawable.left, 0, 0, 0);
								btnNext.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.right, 0);							
								Button btnFirst = (Button)tabRoot.findViewById(R.id.btnFirst);
								Button btnLast = (Button)tabRoot.findViewById(R.id.btnLast);						
								btnFirst.setCompoundDrawablesWithIntrinsicBounds(R.drawable.first, 0, 0, 0);
								btnLast.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.last, 0);
								btnFirst.setOnClickListener(onClickListener);
								btnNext.setOnClickListener(onClickListener);
								btnPre.setOnClickListener(onClickListener);
								btnLast.setOnClickListener(onClickListener);
								// A single key on the last page. With no list URL the navigation
								// block is hidden. Otherwise buttons are enabled by sort direction
								// only when this is not page 1, and all four are disabled when it
								// is.
								if(currPage == totalPage && assetKeys.length == 1){
									LinearLayout llSet = (LinearLayout)findViewById(R.id.llSet);
									if(llSet != null && ("".equals(listUrl) || listUrl == null)){
										llSet.setVisibility(LinearLayout.GONE);
									}
									if(currPage != 1 && listUrl != null && listUrl.indexOf("desc") != -1){
										btnNext.setEnabled(true);
										btnLast.setEnabled(true);
										btnPre.setEnabled(false);
										btnFirst.setEnabled(false);									
									}else if(currPage != 1 && listUrl != null && listUrl.indexOf("asc") != -1){
										btnNext.setEnabled(false);
										btnLast.setEnabled(false);
										btnPre.setEnabled(true);
										btnFirst.setEnabled(true);
									}else{
										btnNext.setEnabled(false);
										btnLast.setEnabled(false);
										btnPre.setEnabled(false);
										btnFirst.setEnabled(false);										
									}
								}else if(position == 0 && currPage == 1){
									if(listUrl.indexOf("desc") != -1){
										btnNext.setEnabled(false);
										btnLast.setEnabled(false);
										btnPre.setText(getString(R.string.btnPre));
									}else{
										btnPre.setEnabled(false);
										btnFirst.setEnabled(false);
										btnNext.setText(getString(R.string.btnNext));
									}
								}else if(position == assetKeys.length-1 && currPage == totalPage){
									if(listUrl.indexOf("desc") != -1){
										btnPre.setEnabled(false);
										btnFirst.setEnabled(false);
										btnNext.setText(getString(R.string.btnNext));
									}else{
										btnNext.setEnabled(false);
										btnLast.setEnabled(false);
										btnPre.setText(getString(R.string.btnPre));
									}
								}else if(position == 0 && currPage != 1 && assetKeys.length > 20){
									if(listUrl.indexOf("desc") != -1){
										btnNext.setEnabled(false);
										btnLast.setEnabled(false);
										btnPre.setText(getString(R.string.btnPre));
									}else{
										btnPre.setEnabled(false);
										btnFirst.setEnabled(false);
										btnNext.setText(getString(R.string.btnNext));
									}									
								}else{
									btnNext.setEnabled(true);
									btnPre.setEnabled(true);
									btnFirst.setEnabled(true);
									btnLast.setEnabled(true);
									btnPre.setText(getString(R.string.btnPre));
									btnNext.setText(getString(R.string.btnNext));
								}
							}						
							
							TextView detailTab = new TextView(_context);
							setTabStyle(detailTab);
							detailTab.setText(getString(R.string.assetDetailsLabel));
							
							if(getAsset().getAssetType().equals("10")){
								TextView assetDirector = (TextView)findViewById(R.id.assetDirector);
								String director = "";
								if(getAsset().getAssetDirector() != null){
									director = getAsset().getAssetDirector();
								}
								assetDirector.setText(getString(R.string.assetDirectorLabel)+director);
								// Names joined by "/" become separate search terms. Example: "A/B"
								// adds "A" and "B", and a single name is added whole.
								if(!"".equals(director) && director.indexOf("/") != -1){
									String dir[] = director.split("/");
									for(int i=0;i<dir.length;i++){
										directorsAndActors.add(dir[i]);
									}
								}else if(!"".equals(director)){
									directorsAndActors.add(director);
								}
								
								TextView assetActor = (TextView)findViewById(R.id.assetActor);
								String actor = "";
								if(getAsset().getAssetActor() != null){
									actor = getAsset().getAssetActor();
								}
								assetActor.setText(getString(R.string.assetActorLabel)+actor);
								if(!"".equals(actor) && actor.indexOf("/") != -1){
									String act[] = actor.split("/");
									for(int i=0;i<act.length;i++){
										directorsAndActors.add(act[i]);
									}
								}else if(!"".equals(actor)){
									directorsAndActors.add(actor);
								}
						
								ImageButton search_btn = (ImageButton) findViewById(R.id.search_dir_act_btn);
								// Without any director or actor names the search button is hidden.
								if(directorsAndActors != null && directorsAndActors.size() > 0){
									final CharSequence[] persons = new CharSequence[directorsAndActors.size()];
									for(int i=0;i<directorsAndActors.size();i++){
										persons[i] = directorsAndActors.get(i);
									}
									search_btn.setOnClickListener(new View.OnClickListener(){

										@Override
										public void onClick(View v) {
											AlertDialog searchDialog = new AlertDialog.Builder(_context)
											.setTitle(getString(R.string.search_btn))
											.setItems(persons, new DialogInterface.OnClickListener() {
												@Override
												public void onClick(DialogInterface dialogInterface, int i) {
													// persons was copied from directorsAndActors in the same order, so
													// the dialog index maps directly to directorsAndActors.
													String diract = directorsAndActors.get(i);
													Intent intent=new Intent();
				    								if(diract!=null){   								        
				    								    intent.setAction(Intent.ACTION_SEARCH);
				    								    intent.putExtra(SearchManager.QUERY, diract);
				    								    intent.setClass(_context, SearchActivity.class);
				    								    startActivity(intent);
				    								}
												}
											}).create();
											searchDialog.show();
										}
										
									});
									
								}else{
									search_btn.setVisibility(View.GONE);
								}
								
								TextView assetYear = (TextView)findViewById(R.id.assetYear);
								String year ="";
								// A year of zero or less is left blank after the label.
								if(getAsset().getAssetYear() > 0){
									year = new StringBuilder()
										      .append(getAsset().getAssetYear()).toString();
								}
								assetYear.setText(getString(R.string.assetYearLabel)+year);
								
								TextView assetCategory = (TextView)findViewById(R.id.assetCategory);
								String category = "";
								if(getAsset().getCategory() != null){
									category = getAsset().getCategory();
								}
								// Commas in the category list become spaces. Example: "a,b" is
								// shown as "a b".
								category = category.replaceAll(",", " ");
								assetCategory.setText(getString(R.string.assetCategoryLabel)+category);
							}
							TextView episodeIntroduction = (TextView)findViewById(R.id.episodeIntroduction);
							String assetDescription = "";
							if(getAsset().getAssetDescription() != null){
								assetDescription = getAsset().getAssetDescription();
							}
							episodeIntroduction.setText(assetDescription);
							
							TextView episodeSource = (TextView)findViewById(R.id.episodeSource);
							String assetSource = "";
							if(getAsset().getAssetSource() != null){
								assetSource = getAsset().getAssetSource();
							}
							episodeSource.setText(getString(R.string.assetSourceLabel)+assetSource);							
						}
						
						// Runs on both the first build and a refresh.
						getPlayUrl();
					}else{
						Log.v(TAG, "asset is null:" + getIntent().getStringExtra("assetKey") + "," + getIntent().getStringExtra("assetType"));
					}
				}
			}
			
		});
		// An exception from the process step shows the same retry or go-back dialog as a null
		// asset.
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

			@Override
			public void handle(final Context _context, Exception e, Message m) {
				AlertDialog dlg = new AlertDialog.Builder(_context)
				.setIcon(R.drawable.ksicon)
				.setTitle(R.string.app_name)
				.setMessage(R.string.get_videoinfo_fail)
				.setPositiveButton(R.string.get_videoinfo_retry,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								init(false);
							}
						})
				.setNegativeButton(R.string.get_videoinfo_goback,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								EpisodeAssetActivity.this.finish();
							}
						}).create();
				dlg.show();					
			}
			
		});
		asynchronous.start();				
	}
	
	/**
	 * When continual play returns RESULT_OK and Next is enabled, immediatePlay is set and Next is
	 * clicked. The next instance then receives the flag through its Intent, either directly or
	 * through the handler's relaunch.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult and resultCode = " + resultCode);
		super.onActivityResult(requestCode, resultCode, data);  
		switch (requestCode) {  
		case CONTINUAL_PLAY_REQUEST:  
			if (resultCode == RESULT_OK) {
				Button btnNext = (Button)findViewById(R.id.btnNext);
				if(btnNext != null && btnNext.isEnabled()){
					immediatePlay = IMMEDIATE_PLAY_TRUE;
					Toast.makeText(EpisodeAssetActivity.this, "前往播放下一集", Toast.LENGTH_SHORT).show(); 
					btnNext.performClick();
				}
			}
			break;
		default:  
			break;  
		} 
	}
	
	/**
	 * With no machine code set, offers to open the settings screen. Otherwise the user picks a
	 * download URL by display name and push sends it. Nothing happens while the asset or siteUrls
	 * is null or the list is empty.
	 */
	public View.OnClickListener cloudShareListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView cloudShareSwitch = (TextView)findViewById(R.id.cloudShare_button);
			if (cloudShareSwitch != null) {
				String machinecode = PreferenceSetting.getCloudshareMachinecode(getApplication()).trim();
				if(machinecode.length() == 0){
					AlertDialog dialog = new AlertDialog.Builder(_context)
					    .setIcon(R.drawable.ksicon)
						.setTitle(R.string.remote_control_panel_title)
					    .setMessage(R.string.remote_machinecode_setting_message)
					    .setPositiveButton(R.string.remote_machinecode_setting_ok, new DialogInterface.OnClickListener(){

						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							Intent intent = new Intent();
							intent.setClass(_context, PreferenceSettingActivity.class);
							_context.startActivity(intent);
						}
					    	
					    })
					    .setNegativeButton(R.string.remote_machinecode_setting_cancel, new DialogInterface.OnClickListener(){

							@Override
							public void onClick(DialogInterface dialog,
									int whichButton) {
							}
						    	
						}).create();
						dialog.show();
						return;					    
				}else{
					if(getAsset() != null && siteUrls != null){
				    	final ArrayList<SiteUrls.SiteUrl> downloadUrls = siteUrls.getDownloadUrls();
				    	if(downloadUrls != null && downloadUrls.size()>0){
							CharSequence[] sources = new CharSequence[downloadUrls.size()];
							for(int i=0;i<downloadUrls.size();i++){
								sources[i] = downloadUrls.get(i).getDisplayName();
							}		
							Dialog sourceDialog = new AlertDialog.Builder(EpisodeAssetActivity.this)
								.setTitle(R.string.remote_control_panel_title)
								.setItems(sources, new DialogInterface.OnClickListener(){						
									@Override
									public void onClick(DialogInterface dialog, int which) {
										push(getAsset(), downloadUrls.get(which), 1);
									}					
								}).create();
							sourceDialog.show();			
				    	}					
					}							
				}
			}
		}
	};
	
	/**
	 * The user picks a play URL. It is then resolved into media files through ObtainVideoService,
	 * and DlnaControlActivity is started with those files and the asset's ids. An empty or failed
	 * resolution posts a toast instead.
	 */
	public View.OnClickListener dlnaListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			TextView dlnaButton = (TextView)findViewById(R.id.dlna_button);
			
			if (dlnaButton != null && getAsset() != null && siteUrls != null) {
		    	final ArrayList<SiteUrls.SiteUrl> playUrls = siteUrls.getPlayUrls();
		    	if(playUrls != null && playUrls.size()>0){
					CharSequence[] sources = new CharSequence[playUrls.size()];
					for(int i=0;i<playUrls.size();i++){
						sources[i] = playUrls.get(i).getDisplayName();
					}		
					Dialog sourceDialog = new AlertDialog.Builder(EpisodeAssetActivity.this)
						.setTitle(R.string.dlna_playurl_dialog_title)
						.setItems(sources, new DialogInterface.OnClickListener(){						
							@Override
							public void onClick(DialogInterface dialog, int which) {
								final SiteUrls.SiteUrl siteUrl = playUrls.get(which);
								Asynchronous asynchronous = new Asynchronous(_context);
								asynchronous.setLoadingMsg(getString(R.string.get_video_ing));
								asynchronous.asyncProcess(new AsyncProcess(){
				
									@Override
									public int process(Context _context, Map<String, Object> inputparameter) throws Exception {
										VideoUrl videoUrl = ObtainVideoService.getVideoUrl(siteUrl.url, getApplication(), siteUrl.urlType);
										if(videoUrl == null || videoUrl.getMediaFileList() == null || videoUrl.getMediaFileList().size() == 0){
											// Posted through myViewUpdateHandler, so the toast is
											// shown on the main looper.
											sendToastMessage(getString(R.string.flvcat_exception_parsefail));
										}else{
											setCallbackParameter("videoUrl", videoUrl);
											long assetId = getAsset().getAssetId();
											// A missing or unparsable asset type becomes 0.
											int assetType = ConvertUtil.NVL(getAsset().getAssetType(), 0);
											long itemId = getAsset().getItemId();
											long idx = getAsset().getAssetIdX();
											String assetName = getAsset().getDisplayName(getApplication());
											String showtime = getAsset().getShowTime();
											Intent intent = new Intent();
											intent.setClass(_context, DlnaControlActivity.class);
											intent.putStringArrayListExtra("urls", videoUrl.getMediaFileList());
											intent.putExtra("valid", videoUrl.getValid());
											intent.putExtra("videoType", siteUrl.urlType);
											intent.putExtra("isRealfilepath", videoUrl.getIsRealfilepath());
											intent.putExtra("assetName", assetName);
											intent.putExtra("assetId", assetId);
											intent.putExtra("assetType", assetType);
											intent.putExtra("itemId", itemId);
											intent.putExtra("idx", idx);
											intent.putExtra("showtime", showtime);
											// The referer extra is set only when the source URL is
											// non-null.
											if(siteUrl.url != null){
												intent.putExtra("referer", siteUrl.url);
											}
											startActivity(intent);
										}
										return 0;
									}
									
								});
								asynchronous.asyncCallback(new AsyncCallback(){

									@Override
									public void callback(final Context _context,
											Map<String, Object> outputparameter, Message m) {
										// Reports a statistics hit for this asset with HtmlUtil
										// once the process step returns.
										HtmlUtil.statistics(getAsset().getAssetType(), getAsset().getAssetId(), getAsset().getItemId(), "android", getString(R.string.appcode), "1", _context);
									}
									
								});
								asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

									@Override
									public void handle(Context _context,
											Exception e, Message m) {
										Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
									}
									
								});
								asynchronous.start();
							}					
						}).create();
					sourceDialog.show();			
		    	}else{
		    		Toast.makeText(EpisodeAssetActivity.this, "没有可分享到电视的资源", Toast.LENGTH_SHORT).show();
		    	}				
			}
		}
	};
	
	/**
	 * Posts a toast through the handler. MSG_TOAST is excluded from the handler's relaunch branch,
	 * so showing it never restarts the activity.
	 */
	private void sendToastMessage(String content){
		Message message = Message.obtain(myViewUpdateHandler);
		message.what = MSG_TOAST;
		message.obj = content;
		message.sendToTarget();
	}
	
}
