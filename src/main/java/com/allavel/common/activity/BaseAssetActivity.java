/*
 * Base screen for a single video asset. onCreate resolves the asset through VideoAssetMap from the
 * intent's "assetKey" and "assetType" extras, then attaches a click listener to the remote control
 * button when the current layout has one. checkUserLogin reads the current user name from the
 * account helper, or else from saved preferences. alertDialog4nologin asks the user to log in or
 * closes the screen.
 */
package com.allavel.common.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.allavel.CloudShare.MachineInfo;
import com.allavel.R;
import com.allavel.common.VideoAsset;
import com.allavel.common.VideoAssetMap;
import com.allavel.user.UserService;
import com.allavel.user.account.UserAccountHelper;
import com.allavel.user.account.UserInfo;

import java.util.List;

public class BaseAssetActivity extends Activity {
	

	private Context _context = null;
	private VideoAsset asset = null;
	private String currUsername = null;
	private String toUsername = null;
	private List<MachineInfo> machineInfoList = null;
	
	private String TAG = "BaseAssetActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);	
		_context = this;
		// getStringExtra returns null for a missing extra, and that null is passed on to the
		// lookup unchanged.
		asset = VideoAssetMap.instance().getAsset(getIntent().getStringExtra("assetKey"), getIntent().getStringExtra("assetType"), getApplication());
		
		Button remoteControlPanel_btn = (Button)findViewById(R.id.remoteControlPanel_btn);
		// findViewById returns null when the layout has no such view, so the listener is attached
		// only if the button exists.
		if(remoteControlPanel_btn != null){
			remoteControlPanel_btn.setOnClickListener(remoteControlPanelListener);
		}
	}
	
	public View.OnClickListener remoteControlPanelListener = new View.OnClickListener(){

		@Override
		public void onClick(View v) {
		}

	};
	
	/**
	 * init runs before getAccount. With no account, the name falls back to the "username"
	 * preference, whose default is empty. toUsername gets the same name. The method returns false
	 * for a null or blank name or the literal text "null".
	 */
	private boolean checkUserLogin(){
		UserAccountHelper userAccountHelper = UserAccountHelper.getInstance();
		userAccountHelper.init(_context);
		UserInfo userInfo = userAccountHelper.getAccount(_context);
		SharedPreferences settings = _context.getSharedPreferences(
				"KuaiShouUserService", Activity.MODE_PRIVATE);
		if (userInfo == null) {
			currUsername = settings.getString(
					"username", "");
		} else {
			currUsername = userInfo.getUsername();
		}
		toUsername = currUsername;
		
		if(currUsername == null || currUsername.trim().length() == 0 || "null".equals(currUsername)){
			return false;
		}
		return true;
	}
	
	/**
	 * The positive button starts login through UserService and leaves the screen open; the
	 * negative button finishes this activity.
	 */
	private void alertDialog4nologin() {
		AlertDialog dlg = new AlertDialog.Builder(this).setIcon(
				R.drawable.del).setTitle(getString(R.string.str_please_login))
				.setPositiveButton(R.string.str_login,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								UserService userService = UserService.getInstance();
								userService.login(_context);
							}
						}).setNegativeButton(R.string.str_cancel,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								BaseAssetActivity.this.finish();
							}
						}).create();
		dlg.show();
		
	}
}
