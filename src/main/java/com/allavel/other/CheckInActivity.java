/*
 * Shows the check-ins for one video asset named in the intent extras as a paged list, lets the
 * logged-in user post a check-in with optional sharing, and lets them befriend, message or rate
 * other posters. Network work runs off the UI thread, either in plain threads (getData,
 * SubReadText) or through Asynchronous tasks. Results come back as Messages to
 * updateListViewHandler, updateCheckinHandler or friendHandler, which change the adapter and show
 * toasts on the UI thread. State is shared through the static fields parseurl, comments and
 * hint_text_commentArray, and through the PREFENAME preference file. onCreate must run first
 * because it creates the footer, the share view and the checkboxes that later callbacks
 * dereference.
 */
package com.allavel.other;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.BaseInterfaceConstants;
import com.allavel.common.ConvertUtil;
import com.allavel.common.DateUtil;
import com.allavel.common.PreferenceSetting;
import com.allavel.common.VideoAsset;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;
import com.allavel.exchange.entity.CheckIn;
import com.allavel.user.UserService;
import com.allavel.user.message.UserMessageDetailActivity;
import com.allavel.user.message.UserMessageService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * List screen for one asset's check-ins; the list rows come from CheckinAdapter, and a footer row
 * at the end shows a loading indicator while pages are fetched.
 */
public class CheckInActivity extends ListActivity {

    private final String TAG = "CheckInActivity";
    /**
     * Status codes shared with postCheckIn, CheckInMethods.sendShareWeibo and getCheckInToast;
     * each travels as msg.what to updateCheckinHandler, which picks a toast and a preference
     * cleanup from it. friendHandler passes 9, 10 and 11 to getCheckInToast as bare literals.
     */
    private final int CHECKIN_STATUS_SUCC = 0;
    private final int CHECKIN_STATUS_FAIL = 1;
    private final int CHECKIN_STATUS_REPEAT = 2;
    private final int CHECKIN_STATUS_UNKNOWNUSERNAME = 3;
    private final int CHECKIN_STATUS_NOLOGIN = 4;
    private final int CHECKIN_SINAWEIBO_NOBINDING = 5;
    private final int CHECKIN_QQWEIBO_NOBINDING = 6;
    private final int CHECKIN_QQSENDWEIBO_FALL = 7;
    private final int CHECKIN_SINASENDWEIBO_FALL = 8;
    private final int CHECKIN_KAIXINSEND_FALL = 13;
    /**
     * The two msg.what values that updateListViewHandler understands: MSG_ADD_LIST appends a later
     * page, and MSG_SHOW_LIST adds the first page and then updates the empty-list label.
     */
    private final int MSG_ADD_LIST = 0;
    private final int MSG_SHOW_LIST = 1;
    /**
     * Becomes non-null only in MSG_SHOW_LIST, updateCheckInUI or friendHandler, and each of these
     * takes it from getListAdapter. Code that reaches it before then either catches the exception
     * or checks for null.
     */
    private CheckinAdapter checkinAdapter;
    /**
     * Static, so once SubReadText has filled it, later instances of this screen reuse the same
     * phrases without reading them again.
     */
    private static String[] hint_text_commentArray = null;
    private Button hint_text_content_btn = null;
    /**
     * The backing list handed to the first CheckinAdapter. That adapter's add writes into this
     * same list object, so rows added through the adapter also show up here.
     */
    private ArrayList<CheckIn> mylist;
    /**
     * Written by postCheckIn with the data just posted, then read by submitCheckIn's process step
     * and sent as msgObj to updateCheckinHandler.
     */
    private CheckIn checkIn;
    /**
     * Item labels for the dialog shown when another user's row is tapped; the position of a label
     * is the "which" value handled by cases 0 to 3 in that dialog.
     */
    private static String[] friend_text_Array = null;
    private CheckInActivity _context = null;
    /**
     * Base query URL for the first page. getData uses it as is for a refresh, and passes it to
     * ResultParseurl for paging.
     */
    private static String parseurl = "";
    /**
     * Text of the last check-in that went on to submitCheckIn; isRepeatCheckin compares new text
     * against it, and onResume clears it.
     */
    private static String comments = "";
    private VideoAsset asset;
    private String username = "";
    private String assetKey = "";
    /**
     * The same file also holds entries keyed as username_assetKey, which updateCheckinHandler
     * removes after some failures.
     */
    private final String PREFENAME = "com.allavel.checkin"; // SharedPreferences存储分享信息
    /**
     * Counted by getListView().getCount(), which is why MSG_SHOW_LIST subtracts 1 and onScroll
     * compares against totalItemCount - 1.
     */
    private View footer;
    /**
     * The three share checkboxes live in shareDlg_View and are looked up by shareWeiboCheckbox.
     * They stay null when the share button is absent from the layout.
     */
    CheckBox sinaShareCb;
    CheckBox qqShareCb;
    CheckBox kaixinShareCb;
    /**
     * Passed to checkBindShare on every checkbox change so that method can reach the other views
     * of the share dialog.
     */
    private View shareDlg_View;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before getListView and the findViewById lookups below, since they
        // read views from it.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.checkindialog);
        mylist = new ArrayList<CheckIn>();
        checkIn = null;
        // checkinAdapter stays null until rows are shown.
        checkinAdapter = null;
        _context = this;
        // Singleton used here for the login name and to build the first query URL; getData instead
        // creates its own CheckInMethods for each load.
        CheckInMethods checkinService = CheckInMethods.getInstance();
        // Loaded before any row can be tapped, because FriendOnItemClickListener passes this array
        // to the dialog builder.
        friend_text_Array = _context.getResources().getStringArray(
                R.array.friend_text_array);
        // The footer is inflated with no parent and added before setListAdapter, so the list wraps
        // the adapter with this extra last row.
        footer = View.inflate(_context, R.layout.listfooter, null);
        this.getListView().setFooterDividersEnabled(false);
        this.getListView().addFooterView(footer);
        // Absent extras default to 0 for the ids and null for the strings. postCheckIn later sends
        // an id of 0 because it only skips negative ids.
        long itemid = this.getIntent().getLongExtra("itemid", 0);
        long assetid = this.getIntent().getLongExtra("assetid", 0);
        String assetname = this.getIntent().getStringExtra("assetname");
        String assetcode = this.getIntent().getStringExtra("assetcode");
        String assettype = this.getIntent().getStringExtra("assettype");
        String bigimageurl = this.getIntent().getStringExtra("bigimageurl");
        assetKey = this.getIntent().getStringExtra("assetKey");
        // isLogin returns the login name, which can be empty; onResume asks again when it is.
        this.username = checkinService.isLogin(_context);
        asset = new VideoAsset();
        asset.setItemId(itemid);
        asset.setAssetId(assetid);
        asset.setAssetName(assetname);
        asset.setAssetCode(assetcode);
        asset.setAssetType(assettype);
        asset.setBigImageUrl(bigimageurl);
        asset.setAssetKey(assetKey);
        // parseurl is static; paging loads ask for it from the row after those shown. Setting it
        // here makes every new screen start again from the first query.
        parseurl = checkinService.QueryUrl(BaseInterfaceConstants.CHECKIN_SEARCH_PREFIXURL, asset, 0, 20);
        // The adapter wraps mylist, which is still empty here. checkinAdapter stays null until a
        // handler picks this adapter up through getListAdapter.
        this.setListAdapter(new CheckinAdapter(this, R.layout.checkindialog,
                mylist));
        // Starts the first load with refresh set, so the page is read from parseurl, which was set
        // just above. The footer must already exist because getData shows its loading view.
        getData(true, _context);
        // 签到按钮，加载数据
        beginCheckInOnClick();
        // 用户ListView点击触发
        this.getListView().setOnItemClickListener(FriendOnItemClickListener);
        // 滚动条监听，实现ListView瀑布流
        this.getListView().setOnScrollListener(onScrollListener);
        // 返回按钮
        final Button back_button = (Button) findViewById(R.id.logout_back_button);
        // Layouts without this button are tolerated; when present it just closes the screen.
        if (back_button != null) {
            back_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    finish();
                }
            });
        }
        // 设置电影等同的title
        TextView title_msg = (TextView) findViewById(R.id.title_msg);
        if (title_msg != null) {
            // Caps the title width at 290 pixels so a long asset name does not push other
            // title-bar views aside.
            title_msg.setMaxWidth(290);
            title_msg.setText(assetname);
        }

        // 分享
        final Button hideShare_button = (Button) findViewById(R.id.checkin_share_btn);
        // Without the share button in the layout, the checkboxes are never looked up, and
        // submitCheckIn and the handlers that use them would fail on null.
        if (hideShare_button != null) {
            // The button can be hidden by default in the layout; showing it here makes sharing
            // reachable from this screen.
            if (hideShare_button.getVisibility() == View.GONE) {
                hideShare_button.setVisibility(View.VISIBLE);
            }
            // 动态生成分享布局，在dialog布局中
            LayoutInflater inflater = LayoutInflater.from(_context);
            // Inflated without a parent because the view becomes the body of an AlertDialog
            // instead of part of this screen's hierarchy.
            shareDlg_View = inflater.inflate(R.layout.share_checkindialog,
                    null);
            // 分享设置
            shareWeiboCheckbox(shareDlg_View);
            // Built once and reused. The checkboxes live in shareDlg_View, so their state persists
            // between shows, and submitCheckIn reads them even if the dialog was never
            // opened.
            final AlertDialog alert = CheckInMethods.buildShareDlg(_context,
                    shareDlg_View).create();
            // The same dialog object is shown on every click, so the checkbox choices made earlier
            // are still there.
            hideShare_button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    alert.show();
                }

            });
        }

    }

    @Override
    protected void onResume() {
        // onResume runs after onCreate and again each time the user returns to this screen.
        Log.v(TAG, "---------onResume---------------");
        // Clearing the last submitted text means the same text can be submitted again after the
        // user has left and come back.
        comments = "";
        // On the first call this starts a background read and usually gets null back. The hint
        // button reads the static field itself at click time, so it sees the phrases once the read
        // has finished.
        hint_text_commentArray = getHintArray(BaseInterfaceConstants.CHECKIN_HINT_CONTENTURL);
        // Rebinds the hint button on every resume. This is harmless because the listener object
        // stays the same.
        hint_text_content_btn = (Button) this
                .findViewById(R.id.checkin_hint_content_button);
        hint_text_content_btn.setOnClickListener(hintContentBtnOnListener);
        // The user may have logged in on another screen since onCreate, so an empty name is
        // fetched again.
        if ("".equals(this.username.trim()) || this.username == null) {
            this.username = CheckInMethods.getInstance().isLogin(_context);
        }
        Log.v(TAG, "LoginName = " + this.username);
        super.onResume();
    }

    // 判断提交和toast提示
    private void submitCheckIn() {
        // The text is read on the calling thread before the task starts, and is then captured as
        // the final checkinText for the process step.
        EditText checkinEt = (EditText) _context.findViewById(R.id.checkin_content);
        String hintStr = "";
        if (checkinEt == null) {
            hintStr = "";
        } else {
            hintStr = checkinEt.getText().toString();
        }
        final String checkinText = hintStr;
        // The process step stores msgType and msgObj with setCallbackParameter. The callback reads
        // them back from outputparameter and forwards them to updateCheckinHandler.
        Asynchronous asynchronous = new Asynchronous(this);
        asynchronous.setLoadingMsg("正在签到中,请稍等...");
        asynchronous.asyncProcess(new AsyncProcess(){

            @Override
            public int process(Context context, Map<String, Object> inputparameter)
                    throws Exception {
                // 判断是否分享
                int sinastatus = 0;// 新浪状态
                // Each status is 0 when that share target passed checkBinding, or was never
                // checked because its box is off. A non-zero value marks the target as unbound,
                // and the post-success code reports it.
                int qqstatus = 0;// 腾讯状态
                int kaixinstatus = 0;// 开心状态
                CheckInMethods cms = CheckInMethods.getInstance();
                if (!UserService.getInstance().islogin(_context)) {
                    setCallbackParameter("msgType", CHECKIN_STATUS_NOLOGIN);
                    setCallbackParameter("msgObj", checkIn);
                } else {
                    // qqstatus is still 0 at this point, so only the checkbox decides whether the
                    // first binding check runs.
                    if (sinaShareCb.isChecked() && qqstatus == 0) {
                        sinastatus = cms.checkBinding(1);
                    }
                    // The second binding check is skipped once the first has failed. For example,
                    // if the first box is on and checkBinding(1) returns non-zero, qqstatus stays
                    // 0 and the later code only reports the first target.
                    if (qqShareCb.isChecked() && sinastatus == 0) {
                        qqstatus = cms.checkBinding(2);
                    }
                    // kaixinstatus is still 0 here, so this check depends only on its checkbox and
                    // is not linked to the other two.
                    if (kaixinShareCb.isChecked() && kaixinstatus == 0) {
                        kaixinstatus = cms.checkBinding(3);
                    }
                    // 单个影片重复判断
                    String key = username + "_" + assetKey;
                    // The key built above, username_assetKey, scopes the repeat check and the
                    // counter to one user and one asset inside the PREFENAME file.
                    Application app = getApplication();
                    // 重复签到判断
                    if (cms.isNotRepeatCheckin(2, app,
                            PREFENAME, key, 1)) {
                        // When isNotRepeatCheckin returns true, nothing is posted. An empty
                        // CheckIn is sent so that updateCheckinHandler's null check passes and it
                        // shows the repeat toast.
                        setCallbackParameter("msgType",
                                CHECKIN_STATUS_REPEAT);
                        setCallbackParameter("msgObj", new CheckIn());
                    } else {
                        /** 签到提交签到数量统计 **/
                        int count = cms.checkinCount(app, PREFENAME, key, 1);
                        /** 判断备注是否为空值 **/
                        String comment = cms.isNullcomments(username, count,
                                checkinText, asset,
                                getString(R.string.checkin_isnull_comments));
                        // postCheckIn also replaces the checkIn field, which the share calls and
                        // every msgObj below read.
                        int checkin_status = postCheckIn(asset, username,
                                comment);
                        // 签到成功时，根据勾选分享到微博
                        if (checkin_status == CHECKIN_STATUS_SUCC) {
                            // The app's label is passed to each share call.
                            // getApplicationInfo().labelRes is the resource id of the manifest
                            // label.
                            String app_name = getString(getApplicationInfo().labelRes);
                            cms = CheckInMethods.getInstance();
                            // The shares run in this order: first, second, third. Each successful
                            // branch overwrites checkin_status, so the last share that ran decides
                            // the result. For example, a first-share failure code followed by a
                            // second share returning 0 ends as CHECKIN_STATUS_SUCC.
                            if (sinaShareCb.isChecked() && sinastatus == 0) {
                                checkin_status = cms.sendShareWeibo(asset,
                                        1, app_name,
                                        checkIn, _context);
                                // Records that this box was used, so shareWeiboCheckbox pre-checks
                                // it the next time the screen opens.
                                PreferenceSetting
                                        .setSharedPreferences(
                                                getApplication(),
                                                PREFENAME,
                                                "sinashareflag",
                                                true);
                            } else if (sinastatus != 0) {
                                // The check-in was already posted. Returning early skips the
                                // remaining shares, and the handler still adds the row before it
                                // unchecks and disables this box.
                                checkin_status = CHECKIN_SINAWEIBO_NOBINDING;
                                setCallbackParameter("msgType", checkin_status);
                                setCallbackParameter("msgObj", checkIn);
                                return 0;
                            }
                            // Reached only when the first share was sent or its box was off,
                            // because an unbound first target has already returned.
                            if (qqShareCb.isChecked() && qqstatus == 0) {
                                checkin_status = cms.sendShareWeibo(asset,
                                        2,
                                        app_name, checkIn, _context);
                                PreferenceSetting
                                        .setSharedPreferences(
                                                getApplication(),
                                                PREFENAME,
                                                "qqshareflag",
                                                true);
                            } else if (qqstatus != 0) {
                                // Same early return as the first target; the third share is not
                                // attempted.
                                checkin_status = CHECKIN_QQWEIBO_NOBINDING;
                                setCallbackParameter("msgType", checkin_status);
                                setCallbackParameter("msgObj", checkIn);
                                return 0;
                            }
                            // The check on kaixinstatus here, unlike the two above, ends without a
                            // return and falls through to the same callback parameters as a
                            // successful share.
                            if (kaixinShareCb.isChecked() && kaixinstatus == 0) {
                                checkin_status = cms.sendShareWeibo(asset,
                                        3, app_name,
                                        checkIn, _context);
                                PreferenceSetting
                                        .setSharedPreferences(
                                                getApplication(),
                                                PREFENAME,
                                                "kaixinshareflag",
                                                true);
                            } else if (kaixinstatus != 0) {
                                // An unbound third target is reported with the send-failure code,
                                // and updateCheckinHandler's handling of it also removes the
                                // kaixinshareflag entry.
                                checkin_status = CHECKIN_KAIXINSEND_FALL;
                            }
                            // After a successful post, msgType holds either the result of the last
                            // share sent or the code set just above.
                            setCallbackParameter("msgType", checkin_status);
                            setCallbackParameter("msgObj", checkIn);
                        } else {
                            // A failed post reports postCheckIn's own code: FAIL, NOLOGIN or
                            // whatever getFromUrltoPost returned.
                            setCallbackParameter("msgType", checkin_status);
                            setCallbackParameter("msgObj", checkIn);
                        }
                    }
                }
                // Every branch of process sets msgType before returning, so the callback can unbox
                // it.
                return 0;
            }});
        asynchronous.asyncCallback(new AsyncCallback(){

            @Override
            public void callback(Context context,
                    Map<String, Object> outputparameter, Message m) {
                // The unboxing needs msgType to be present, and each return path of process sets
                // it.
                int msgType = (Integer)outputparameter.get("msgType");
                CheckIn checkIn = (CheckIn)outputparameter.get("msgObj");
                // UI changes go through updateCheckinHandler, which is bound to the UI thread
                // because it was created as a field of this activity.
                Message ms = Message.obtain(updateCheckinHandler);
                ms.what = msgType;
                ms.obj = checkIn;
                ms.sendToTarget();
            }});
        asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){

            @Override
            public void handle(Context _context, Exception e, Message m) {
                // Failures in the task show only the exception message; no status reaches
                // updateCheckinHandler.
                Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
            }});
        // Nothing runs until start, so the three handlers must be registered before this call.
        asynchronous.start();
    }

    /**
     * 分享设置
     * 
     * @param v
     *            分享布局
     **/
    private void shareWeiboCheckbox(View v) {
        // Looked up in the dialog view and not in the activity, because the checkboxes belong to
        // share_checkindialog.
        sinaShareCb = (CheckBox) v.findViewById(R.id.checkin_sinaweibo_cbox1);
        qqShareCb = (CheckBox) v.findViewById(R.id.checkin_qqweibo_cbox1);
        kaixinShareCb = (CheckBox) v.findViewById(R.id.checkin_kaixin_cbox1);
        SharedPreferences weiboStatusSp = this.getSharedPreferences(
                PREFENAME, Context.MODE_PRIVATE);
        // 回显
        boolean issinaflag = weiboStatusSp.getBoolean(
                "sinashareflag", false);
        // Each flag defaults to false, so a box that has never been used keeps the checked state
        // from the layout.
        boolean isqqflag = weiboStatusSp
                .getBoolean(
                        "qqshareflag",
                        false);
        boolean iskaixinflag = weiboStatusSp.getBoolean(
                "kaixinshareflag",
                false);
        // Only a stored true is applied. The code never writes false, so once a flag is stored the
        // box stays pre-checked until updateCheckinHandler removes the flag.
        if (issinaflag) {
            sinaShareCb.setChecked(issinaflag);
        }
        if (isqqflag) {
            qqShareCb.setChecked(isqqflag);
        }
        if (iskaixinflag) {
            kaixinShareCb.setChecked(iskaixinflag);
        }
        // Listeners are attached after the stored state is restored, so the setChecked calls above
        // do not trigger weiboCheckboxListener or checkBindShare.
        sinaShareCb.setOnCheckedChangeListener(weiboCheckboxListener);
        qqShareCb.setOnCheckedChangeListener(weiboCheckboxListener);
        kaixinShareCb.setOnCheckedChangeListener(weiboCheckboxListener);
    }

    // 签到操作
    public void beginCheckInOnClick() {
        // Both views must exist in checkindialog; a missing one throws here, during onCreate.
        Button submitBtn = (Button) _context.findViewById(R.id.checkin_submitbtn);
        ImageView hidelinearImage = (ImageView) _context
                .findViewById(R.id.hideconent);
        // The submit button does not call submitCheckIn directly; checkinOnClickListener first
        // applies the repeat-text check.
        submitBtn.setOnClickListener(checkinOnClickListener);
        // Toggles the hidelinear panel between shown and hidden and swaps the arrow image to
        // match. A panel in any state other than GONE or VISIBLE is left alone.
        hidelinearImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Any exception during the toggle is swallowed, so a missing view leaves the panel
                // unchanged.
                try {
                    ImageView imageview = (ImageView) CheckInActivity.this
                            .findViewById(R.id.hideconent);
                    LinearLayout hidelinear = (LinearLayout) CheckInActivity.this
                            .findViewById(R.id.hidelinear);
                    // The visibility test comes before the null test in each condition, so the
                    // null test never decides the outcome.
                    if (hidelinear.getVisibility() == View.GONE
                            && hidelinear != null) {
                        imageview
                                .setImageResource(R.drawable.hidecheckin_up);
                        hidelinear.setVisibility(View.VISIBLE);
                    } else if (hidelinear.getVisibility() == View.VISIBLE
                            && hidelinear != null) {
                        imageview
                                .setImageResource(R.drawable.hidecheckin_down);
                        hidelinear.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Turns one page of server JSON into CheckIn rows. It is called from getData's worker thread
     * and is synchronized on the activity.
     */
    public synchronized ArrayList<CheckIn> getJsonList(JSONArray jsonArray) {
        ArrayList<CheckIn> list = null;
        try {
            // Each parse fills a list of its own; mylist, which the UI thread uses, stays the list
            // the screen was built with.
            ArrayList<CheckIn> page = new ArrayList<CheckIn>();
            CheckInMethods checkinService = CheckInMethods.getInstance();
            // An empty array gives an empty list. MSG_ADD_LIST then adds nothing, and
            // MSG_SHOW_LIST also skips an empty list.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject checkinContent = (JSONObject) jsonArray.get(i);
                CheckIn _checkin = new CheckIn();
                String currDate = checkinService
                        .getJsonStr(checkinContent, "createtime");
                // Keeps the text up to two characters past the last '-', which is where the day
                // ends. For "yyyy-MM-dd HH:mm:ss" the last '-' is at index 7, so the substring is
                // 0..10, giving "yyyy-MM-dd". A value with no '-' keeps only its first two
                // characters.
                currDate = currDate
                        .substring(0, currDate.lastIndexOf("-") + 3);
                _checkin.setUsername((checkinService.getJsonStr(
                        checkinContent, "username")));
                _checkin.setCreatetime(currDate);
                _checkin.setText_comments((checkinService.getJsonStr(
                        checkinContent, "text_comments")));
                // ConvertUtil.NVL with default 0 gives numeric fields a value when the JSON holds
                // none.
                _checkin.setId(ConvertUtil.NVL(
                        checkinService.getJsonStr(checkinContent, "id"), 0)); 
                _checkin.setUseful(ConvertUtil.NVL(
                        checkinService.getJsonStr(checkinContent, "useful"), 0)); 
                _checkin.setUseless(ConvertUtil.NVL(
                        checkinService.getJsonStr(checkinContent, "useless"), 0)); 
                page.add(_checkin);
            }
            // Returning a new list means the worker thread never touches the adapter's backing
            // list; only the handlers change it, on the UI thread.
            return page;
        } catch (JSONException e) {
        }
        // Reached only after a JSONException, so the caller receives null, which both list
        // handlers skip.
        return list;
    }

    /**
     * Posts one check-in and returns the server's status code. As a side effect it also replaces
     * the checkIn field with a local copy of what was sent, which is used as the row shown on
     * success.
     */
    public int postCheckIn(VideoAsset asset, String username,
            String text_comments) {
        // FAIL stays the result when asset is null or when any exception is thrown, because the
        // only other assignment is the final post.
        int Checkin_status = CHECKIN_STATUS_FAIL;// 返回定义类型
        StringBuffer buffer = new StringBuffer();
        Map<String, Object> parms = new HashMap<String, Object>();
        buffer.append(BaseInterfaceConstants.CHECKIN_ADD_PREFIXURL);
        CheckInMethods cm = CheckInMethods.getInstance();
        try {
            // A blank name returns NOLOGIN without any network call.
            if (username == null || "".equals(username.trim())) {
                Checkin_status = CHECKIN_STATUS_NOLOGIN;
            } else {
                // With a null asset, checkIn keeps its previous value and FAIL is returned.
                if (asset != null) {
                    checkIn = new CheckIn();
                    // Ids are sent when they are zero or above, which includes the 0 default from
                    // missing intent extras.
                    if (asset.getAssetId() >= 0) {
                        parms.put("assetid", asset.getAssetId());
                        checkIn.setAssetid(asset.getAssetId());
                    }
                    if (asset.getItemId() >= 0) {
                        parms.put("itemid", asset.getItemId());
                        checkIn.setItemid(asset.getItemId());
                    }
                    // Type and code are trimmed both for the request and for the local copy, so
                    // the row shows the same values the server received.
                    if (!"".equals(asset.getAssetType().trim())
                            && asset.getAssetType() != null) {
                        parms.put("assettype", asset.getAssetType().trim());
                        checkIn.setAssettype(asset.getAssetType().trim());
                    }
                    if (!"".equals(asset.getAssetCode().trim())
                            && asset.getAssetCode() != null) {
                        parms.put("assetcode", asset.getAssetCode().trim());
                        checkIn.setAssetcode(asset.getAssetCode().trim());
                    }
                    if (!"".equals(username.trim()) && username != null) {
                        // The one-argument URLEncoder.encode uses the platform default charset.
                        // The local copy keeps the raw name.
                        parms.put("username", URLEncoder.encode(username.trim()));
                        checkIn.setUsername(username);
                    }
                    if (!"".equals(asset.getAssetName().trim())
                            && asset.getAssetName() != null) {
                        parms.put("assetname",
                                URLEncoder.encode(asset.getAssetName().trim()));
                    }
                    // Comments are encoded without trimming, so surrounding spaces reach the
                    // server. Blank comments are left out entirely, and the local copy keeps the
                    // text that CheckIn had by default.
                    if (!"".equals(text_comments.trim()) && text_comments != null) {
                        parms.put("text_comments",
                                URLEncoder.encode(text_comments));
                        checkIn.setText_comments(text_comments);
                    }
                    // Device identifiers are sent only when CheckInMethods could read them; a null
                    // leaves the parameter out.
                    String mac = cm.getLocalMacAddress(_context);
                    String deviceid = cm.getLocaldeviceId(_context);
                    if (mac != null) {
                        parms.put("mac", mac);
                    }
                    if (deviceid != null) {
                        parms.put("deviceid", deviceid);
                    }
                    // The asset key goes only into the local copy; it is not one of the posted
                    // parameters.
                    if(!"".equals(asset.getAssetKey()) && asset != null) {
                        checkIn.setAssetKey(asset.getAssetKey().trim());
                    }
                    // getFromUrltoPost's integer result is compared against the CHECKIN_*
                    // constants by submitCheckIn and updateCheckinHandler.
                    Checkin_status = CheckInMethods.getInstance()
                            .getFromUrltoPost(buffer.toString(), parms);
                }
            }
        } catch (Exception e) {
        }
        // Any exception during building or posting is swallowed, and the caller sees
        // CHECKIN_STATUS_FAIL.
        return Checkin_status;
    }

    /**
     * Starts a background fetch of one page. refresh true reads the first page and ends in
     * MSG_SHOW_LIST; refresh false reads the page after the rows shown and ends in MSG_ADD_LIST.
     */
    protected void getData(final boolean refresh, final Context context) {
        // The cast requires callers to pass this activity; both call sites pass _context.
        _context = (CheckInActivity) context;
        // The footer's loading view is hidden again by either handler branch once the page
        // arrives.
        footer.findViewById(R.id.listLoading).setVisibility(View.VISIBLE);
        // A paging load asks for the rows after those shown now.
        final int shown = refresh ? 0 : getListAdapter().getCount();
        // Only the fetch and the parse run on this thread. The adapter is changed later by
        // updateListViewHandler on the UI thread.
        Thread t = new Thread() {
            @Override
            public void run() {
                // A fresh instance for each load, so concurrent loads do not share CheckInMethods
                // state through this call.
                CheckInMethods methods = new CheckInMethods();
                // For example, with 20 rows shown, a paging load asks ResultParseurl for the page
                // starting after those 20 rows.
                JSONArray _jsonArray = methods.getJsonArray(refresh ? parseurl
                        : methods.ResultParseurl(parseurl, shown));
                // A failed fetch is reported as MSG_SHOW_LIST with no rows, so the handler only
                // hides the loader and updates the empty label. arg1 = 2 is not read by that
                // branch.
                if (_jsonArray == null) {
                    Message msg = Message.obtain(updateListViewHandler);
                    msg.arg1 = 2;
                    msg.what = MSG_SHOW_LIST;
                    msg.sendToTarget();
                } else {
                    // This can be null after a JSONException; both handler branches skip a null
                    // list.
                    ArrayList<CheckIn> arrList = getJsonList(_jsonArray);
                    Message msg = Message.obtain(updateListViewHandler);
                    msg.obj = arrList;
                    // For a paging load arg1 is the row count the page follows.
                    if (!refresh) {
                        msg.what = MSG_ADD_LIST;
                        msg.arg1 = shown;
                    } else {
                        // MSG_SHOW_LIST appends to the current adapter and does not clear it
                        // first. Refresh loads run only from onCreate, when the list is still
                        // empty.
                        msg.what = MSG_SHOW_LIST;
                    }
                    msg.sendToTarget();
                }
            }
        };
        // getData returns at once, and the rows arrive later through updateListViewHandler.
        t.start();
        Log.v(TAG, "end getData ....");
    }

    /**
     * Reads the hint phrases in the background into the static field. synchronized covers only
     * starting the thread, not the read itself.
     */
    public synchronized void SubReadText(final String urlPath) {
        Thread t = new Thread() {
            @Override
            public void run() {
                try {
                    // getYCFile returns the whole text of urlPath. A null result throws in the
                    // trim below and is caught, which clears the array.
                    String read = CheckInMethods.getInstance()
                            .getYCFile(urlPath);
                    // The text must contain "####" to be accepted. For example, "a####b####c"
                    // becomes three choices, while text without the separator leaves the array
                    // null, and the hint button then shows its failure toast.
                    if (!"".equals(read.trim()) && read.contains("####")) {
                        hint_text_commentArray = read.split("####");
                    } else {
                        hint_text_commentArray = null;
                    }
                } catch (Exception e) {
                    hint_text_commentArray = null;
                }
            }
        };
        t.start();
    }

    /**
     * Returns the cached phrases, or starts SubReadText and returns whatever the field holds at
     * that moment, which the just-started thread may not have set yet.
     */
    public String[] getHintArray(String urlPath) {
        String[] hint;
        if (hint_text_commentArray != null) {
            hint = hint_text_commentArray;
        } else {
            SubReadText(urlPath);
            hint = hint_text_commentArray;
        }
        return hint;
    }

    /**
     * Shows a just-posted check-in at the top of the list and returns false if anything threw, so
     * the caller can pick the failure toast.
     */
    private boolean updateCheckInUI(CheckIn c) {
        boolean flag = true;
        try {
            // 日期格式化
            String currDate = DateUtil.formatDate(
                    new Date(System.currentTimeMillis()), "yyyy-MM-dd");
            // Today's date in yyyy-MM-dd matches the truncated form getJsonList gives server rows,
            // so new and loaded rows look alike.
            c.setCreatetime(currDate);
            // With rows already shown, the new check-in is inserted at index 0. Without an adapter
            // or rows, it is appended to mylist and a new adapter is built around it.
            if (checkinAdapter != null && checkinAdapter.getCount() > 0) {
                if (c.getText_comments().trim().length() > 0) {
                    // A check-in with blank text is not inserted, although the notify below still
                    // runs.
                    checkinAdapter.add(0, c);
                }
            } else {
                if (c.getText_comments().trim().length() > 0) {
                    mylist.add(c);
                }
                // The rebuilt adapter also becomes checkinAdapter, so later inserts take the first
                // branch.
                this.setListAdapter(new CheckinAdapter(this,
                        R.layout.checkindialog, mylist));
                checkinAdapter = (CheckinAdapter) getListAdapter();
            }
            // CheckinAdapter.add does not notify by itself, so this call is what redraws the list.
            checkinAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            // For example, a null text_comments throws in trim, which gives false and makes the
            // handler show the failure toast.
            flag = false;
        }
        return flag;
    }

    // //////////////////////////////////////////用户ListView点击触发开始//////////////////
    AdapterView.OnItemClickListener FriendOnItemClickListener = new AdapterView.OnItemClickListener() {
        // Offers actions on another user's check-in: befriend, open a conversation, or rate the
        // row useful or useless.
        public void onItemClick(AdapterView<?> adapterView, View view,
                final int position, long id) {
        	CheckIn itemCheckin;
			try {
				// Tapping the footer row, or tapping before checkinAdapter is set, throws here; an
				// empty CheckIn is used instead.
				itemCheckin = checkinAdapter.getItem(position);
			} catch (Exception e) {
				itemCheckin = new CheckIn();
			}
        	final CheckIn friendCheckIn = itemCheckin;
			// Actions are offered only for rows written by someone else whose name is not blank;
			// the user's own rows do nothing.
			if (!(friendCheckIn.getUsername().trim()
					.equals(username.trim()))
					&& !(friendCheckIn.getUsername().trim().equals(""))) {
				// This compares the name field loaded at create or resume, not
				// UserService.islogin.
				if ("".equals(username)) {
					CheckInMethods.getInstance().getCheckInToast(
							CHECKIN_STATUS_NOLOGIN, _context);
				} else {
					// The endpoint that addComment uses for both rating actions.
					final String url = BaseInterfaceConstants.CHECKIN_ADDCOMMENT_PREFIXURL;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							_context);
					builder.setTitle(friendCheckIn.getUsername());
					// The index of the chosen label is "which"; the switch below handles indexes 0
					// to 3 and ignores any other.
					builder.setItems(friend_text_Array, new DialogInterface.OnClickListener() {
						// AlertDialog 执行点击呼出的Item方法
						public void onClick(DialogInterface dialog,int which) {
							switch (which) {// which 点击哪个Item
								case 0:// 添加好友
									// Each action builds its own Asynchronous task, and its result
									// reaches friendHandler with msg.what equal to the case
									// number.
									Asynchronous asynchronous = new Asynchronous(CheckInActivity.this);
									asynchronous.setLoadingMsg("正在添加好友,请稍等...");
									asynchronous.asyncProcess(new AsyncProcess(){

										@Override
										public int process(Context context,
												Map<String, Object> inputparameter)
												throws Exception {
						                    // addFriends returns the server's reply; friendHandler
						                    // treats "ok", ignoring case and surrounding spaces,
						                    // as success.
						                    String res = UserMessageService.getInstance().addFriends(
						                    		friendCheckIn.getUsername(), CheckInActivity.this);
						                    // A null or blank reply becomes "", which
						                    // friendHandler reports as a failure without risking a
						                    // null in trim.
						                    if(res == null || res.trim().length() == 0) {
						                    	res = "";
						                    }
						                    setCallbackParameter("result", res);
											return 0;
										}});
									asynchronous.asyncCallback(new AsyncCallback(){

										@Override
										public void callback(Context context,
												Map<String, Object> outputparameter,
												Message m) {
						                    // The reply is forwarded as msg.obj, with what = 0 for
						                    // the add-friend branch.
						                    String res = (String)outputparameter.get("result");
						                    Message ms = Message.obtain(friendHandler);
						                    ms.what = 0;
						                    ms.obj = res;
						                    ms.sendToTarget();
										}});
									asynchronous.asyncExceptionHandle(new AsyncExceptionHandle(){
										@Override
										public void handle(Context _context,
												Exception e, Message m) {
											Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
										}});
									asynchronous.start();
									break;
								case 1:// 对话
									// Opens the message screen for a conversation with this row's
									// author; type "0" is passed as given, without local meaning.
									Intent intent = new Intent();
									intent.setClass(_context,
											UserMessageDetailActivity.class);
									intent.putExtra("type", "0");
									intent.putExtra("fromUser",
											friendCheckIn.getUsername());
									startActivity(intent);
									break;
								case 2:// 有用
									// Rates the row useful; the tapped position travels as "index"
									// so friendHandler can bump the count on that exact row.
									Asynchronous rateUseful = new Asynchronous(CheckInActivity.this);
									rateUseful.asyncProcess(new AsyncProcess(){

										@Override
										public int process(Context context,
												Map<String, Object> inputparameter)
												throws Exception {
							                // addComment receives the preference file name and the
							                // row as well as the URL, and its reply is "ok",
							                // "repeat" or something else, as friendHandler reads
							                // it.
							                String res = CheckInMethods.getInstance().addComment(
															getApplication(), PREFENAME, _context, url,
															friendCheckIn, "useful");
							                setCallbackParameter("res",res);
											setCallbackParameter("index",position);
											return 0;
										}});
									rateUseful.asyncCallback(new AsyncCallback(){

										@Override
										public void callback(Context context,
												Map<String, Object> outputparameter,
												Message m) {
											 String res = (String)outputparameter.get("res");
											 // NVL with default 0 turns the stored Integer back
											 // into an int; if the value were missing, the count
											 // on row 0 would be changed.
											 int index = ConvertUtil.NVL(outputparameter.get("index"),0);
							                 Message ms = Message.obtain(friendHandler);
							                 ms.what = 2;
							                 ms.obj = res;
							                 ms.arg1 = index;
                                             ms.sendToTarget();
										}});
									rateUseful.asyncExceptionHandle(new AsyncExceptionHandle(){
										@Override
										public void handle(Context _context,
												Exception e, Message m) {
											Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
										}});
									rateUseful.start();
									break;
								case 3:// 无用
									// Same flow as the useful rating, but it sends "useless" and
									// uses what = 3.
									Asynchronous rateUseless = new Asynchronous(CheckInActivity.this);
									rateUseless.asyncProcess(new AsyncProcess(){

										@Override
										public int process(Context context,
												Map<String, Object> inputparameter)
												throws Exception {
											// The same endpoint and arguments as the useful
											// rating, apart from the final type string.
											String res = CheckInMethods.getInstance().addComment(
															getApplication(), PREFENAME, _context, url,
															friendCheckIn, "useless");
											setCallbackParameter("index",position);
							                setCallbackParameter("res", res);
											return 0;
										}});
									rateUseless.asyncCallback(new AsyncCallback(){

										@Override
										public void callback(Context context,
												Map<String, Object> outputparameter,
												Message m) {
                                             String res = (String)outputparameter.get("res");
								             int index = ConvertUtil.NVL(outputparameter.get("index"),0);
                                             Message ms = Message.obtain(friendHandler);
                                             ms.what = 3;
                                             ms.obj = res;
                                             ms.arg1 = index;
                                             ms.sendToTarget();
										}});
									rateUseless.asyncExceptionHandle(new AsyncExceptionHandle(){
										@Override
										public void handle(Context _context,
												Exception e, Message m) {
											Toast.makeText(_context, e.getMessage(), Toast.LENGTH_LONG).show();
										}});
									rateUseless.start();
									break;
							}
						}
					});
					builder.create().show();
				}
			}
		}
	};

    // //////////////////////////////////////////用户ListView点击触发结束//////////////////
    View.OnClickListener checkinOnClickListener = new View.OnClickListener() {
        // Submits only when isRepeatCheckin accepts the text compared with the last submitted
        // text.
        public void onClick(View v) {
            EditText checkinEt = (EditText) _context
                    .findViewById(R.id.checkin_content);
            String hintStr = "";
            if (checkinEt == null) {
                hintStr = "";
            } else {
                hintStr = checkinEt.getText().toString();
            }
            if(CheckInMethods.getInstance().isRepeatCheckin(hintStr, comments, _context)){
                // The text is recorded before the task runs, so the next click is compared with it
                // even if this submission fails.
                comments = hintStr;
                submitCheckIn();
            }
        }
    };
    /**
     * Fills the check-in text box with a phrase picked from the hint list.
     */
    View.OnClickListener hintContentBtnOnListener = new View.OnClickListener() {
        public void onClick(View view) {
            final EditText checkinEt = (EditText) _context
                    .findViewById(R.id.checkin_content);
            // Login is checked through UserService here, not through the cached username.
            if (!UserService.getInstance().islogin(_context)) {
                CheckInMethods.getInstance().getCheckInToast(
                        CHECKIN_STATUS_NOLOGIN, _context);
            } else if (hint_text_commentArray == null) {
                // Shown when the hint read has not finished yet or did not produce any phrases.
                Toast.makeText(_context, "获取信息失败,请稍候再试!", Toast.LENGTH_SHORT)
                        .show();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(_context);
                builder.setTitle("请选择签到内容");
                // Reads the static array at click time, so phrases loaded after onResume are
                // available.
                builder.setItems(hint_text_commentArray,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                    int which) {
                                // This replaces any text already in the box.
                                checkinEt
                                        .setText(hint_text_commentArray[which]);
                            }
                        });
                builder.create().show();
            }
        }
    };
    /**
     * Loads the next page when the last data row comes into view.
     */
    AbsListView.OnScrollListener onScrollListener = new AbsListView.OnScrollListener() {
        // Set after a load is triggered and cleared by the next callback, so consecutive callbacks
        // at the bottom alternate between loading and resetting. MSG_ADD_LIST then drops a page
        // that no longer follows the rows shown.
        boolean flag = false;

        public void onScrollStateChanged(AbsListView absListView, int scrollState) {

        }

        // 当ListView滑动时调用
        public void onScroll(AbsListView absListView, int firstVisibleItem,
                int visibleItemCount, int totalItemCount) {
            // totalItemCount includes the footer. For example, with 20 rows and the footer there
            // are 21 items; first = 12 and visible = 8 gives 20 = 21 - 1, which starts a load.
            if ((firstVisibleItem + visibleItemCount) == (totalItemCount - 1)
                    && flag == false) {
                flag = true;
                getData(false, _context);
            } else {
                flag = false;
            }
        }
    };
    /**
     * Runs when any share box is toggled. It stores true flags for the boxes that are checked,
     * then lets checkBindShare act on the three boxes and the dialog view.
     */
    private CompoundButton.OnCheckedChangeListener weiboCheckboxListener = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton compoundButton,
                boolean isChecked) {
            // The map gives checkBindShare the user name and the three checkboxes under fixed
            // keys.
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("username", username);
            map.put("sinaShareCb", sinaShareCb);
            map.put("qqShareCb", qqShareCb);
            map.put("kaixinShareCb", kaixinShareCb);
            // The flags are written only when all three boxes exist. checkBindShare is called
            // either way.
            if (sinaShareCb != null && qqShareCb != null && kaixinShareCb != null) {
            	SharedPreferences sharedPreferences = getSharedPreferences(PREFENAME, Context.MODE_PRIVATE);  //私有数据
        		SharedPreferences.Editor editor = sharedPreferences.edit();//获取编辑器
            	// Only true values are written; unchecking a box does not clear its stored flag.
            	if (sinaShareCb.isChecked()){
            		editor.putBoolean("sinashareflag", true);
            	}
            	if (qqShareCb.isChecked()){
            		editor.putBoolean("qqshareflag", true);
            	}
                if (kaixinShareCb.isChecked()){
                	editor.putBoolean("kaixinshareflag", true);
                }
        		editor.commit();
            }
            // Called on every change, including changes made by updateCheckinHandler's
            // setChecked(false).
            CheckInMethods.getInstance().checkBindShare(_context, map,
                    shareDlg_View);

        }
    };

    /**
     * Turns replies from the befriend and rating tasks into toasts and count updates. msg.what
     * matches the dialog item, and arg1 carries the row index.
     */
    Handler friendHandler = new Handler() {
        // Created together with the activity's fields, because the handler is itself a field
        // initializer.
        CheckInMethods friendCm = CheckInMethods.getInstance();

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            String res = (String) msg.obj;
            int index = msg.arg1;
            switch (msg.what) {
            // For example, "ok" for row 3 turns a useful count of 5 into 6 and redraws; "repeat"
            // shows toast 11; any other reply shows toast 10.
            case 2:// 有用
                if ("ok".equalsIgnoreCase(res.trim())) {
                    friendCm.getCheckInToast(9, _context);
                    // Taken from the list adapter again, so the count update works even if
                    // checkinAdapter was still null.
                    checkinAdapter = (CheckinAdapter) getListAdapter();
                    CheckIn c1 = checkinAdapter.getItem(index);
                    // getItem returns the stored object itself, so the increment already changes
                    // the row; the set call stores the same object again.
                    c1.setUseful(c1.getUseful() + 1);
                    checkinAdapter.set(index, c1);
                    checkinAdapter.notifyDataSetChanged();
                } else if ("repeat".equalsIgnoreCase(res.trim())) {
                    friendCm.getCheckInToast(11, _context);
                } else {
                    friendCm.getCheckInToast(10, _context);
                }
                break;
            case 3:// 无用
                if ("ok".equalsIgnoreCase(res.trim())) {
                    friendCm.getCheckInToast(9, _context);
                    checkinAdapter = (CheckinAdapter) getListAdapter();
                    CheckIn c1 = checkinAdapter.getItem(index);
                    c1.setUseless(c1.getUseless() + 1);
                    checkinAdapter.set(index, c1);
                    checkinAdapter.notifyDataSetChanged();
                } else if ("repeat".equalsIgnoreCase(res.trim())) {
                    friendCm.getCheckInToast(11, _context);
                } else {
                    friendCm.getCheckInToast(10, _context);
                }
                break;
            case 0:// 添加好友
                // res is never null on this path, because the add-friend task replaces a null
                // reply with "".
                if ("ok".equalsIgnoreCase(res.trim())) {
                    Toast.makeText(_context, "添加成功", Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(_context, "添加失败", Toast.LENGTH_SHORT).show();
                }
                break;
            }
        }

    };
    /**
     * Turns submitCheckIn's status into UI updates, toasts and preference cleanup, using msg.what
     * as the status code and msg.obj as the check-in.
     */
    Handler updateCheckinHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // The editor is opened for every message, but it is committed only by the branches
            // that remove entries.
            CheckInMethods cm = CheckInMethods.getInstance();
            SharedPreferences sharedPreferences = getSharedPreferences(
                    PREFENAME, Context.MODE_PRIVATE); // 私有数据
            SharedPreferences.Editor editor = sharedPreferences.edit();// 获取编辑器
            CheckIn _checkin = (CheckIn) msg.obj;
            try {
                // NOLOGIN may come with a null or stale check-in, so the null check and the label
                // update are skipped for it.
                if (msg.what != CHECKIN_STATUS_NOLOGIN) {
                    // A null check-in here means that postCheckIn never ran, for example because
                    // the asset was null.
                    if (_checkin == null) {
                        cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
                        return;
                    }
                    // Hides the "no check-ins yet" label once a check-in with text is about to be
                    // shown.
                    TextView loadcheckincontext = (TextView) findViewById(R.id.loadcheckincontext);
                    if (loadcheckincontext.getVisibility() == View.VISIBLE
                            && (loadcheckincontext != null)) {
                        if (_checkin.getText_comments().trim().length() > 0) {
                            loadcheckincontext.setVisibility(View.GONE);
                        }
                    }
                }
            } catch (Exception e) {
                // For example, a check-in whose text is null throws in trim, and only the failure
                // toast is shown.
                cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
                return;
            }
            switch (msg.what) {
            // This is also the result after every share that was attempted succeeded, since the
            // last share's result replaces the post status.
            case CHECKIN_STATUS_SUCC:
                if (_checkin != null) {
                    // A failure inside updateCheckInUI changes the toast from success to failure;
                    // the post itself has already happened.
                    boolean flag = updateCheckInUI(_checkin);
                    if (!flag) {
                        cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
                    }
                    if(flag) {
                        cm.getCheckInToast(CHECKIN_STATUS_SUCC, _context);
                    }
                }
                break;
            case CHECKIN_STATUS_FAIL:
                // Removes the entry stored under the same username_assetKey key that submitCheckIn
                // passed to checkinCount and isNotRepeatCheckin, so that entry does not outlast a
                // failed post.
                editor.remove(username + "_" + assetKey);
                editor.commit();
                cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
                break;
            // Nothing is removed, so a later attempt for the same user and asset is still judged
            // as a repeat.
            case CHECKIN_STATUS_REPEAT:
                cm.getCheckInToast(CHECKIN_STATUS_REPEAT, _context);
                break;
            case CHECKIN_STATUS_UNKNOWNUSERNAME:
                editor.remove(username + "_" + assetKey);
                editor.commit();
                cm.getCheckInToast(CHECKIN_STATUS_UNKNOWNUSERNAME, _context);
                break;
            case CHECKIN_STATUS_NOLOGIN:
                editor.remove(username + "_" + assetKey);
                editor.commit();
                cm.getCheckInToast(CHECKIN_STATUS_NOLOGIN, _context);
                break;
            case CHECKIN_QQSENDWEIBO_FALL:
                // The post succeeded and only a share failed, so the row is still added before the
                // cleanup.
                updateCheckInUI(_checkin);
                editor.remove(username + "_" + assetKey);
                editor
                        .remove("qqshareflag");
                editor.commit();
                cm.getCheckInToast(CHECKIN_QQSENDWEIBO_FALL, _context);
                break;
            case CHECKIN_SINASENDWEIBO_FALL:
                updateCheckInUI(_checkin);
                editor.remove(username + "_" + assetKey);
                editor.remove("sinashareflag");
                editor.commit();
                cm.getCheckInToast(CHECKIN_SINASENDWEIBO_FALL, _context);
                break;
            // Unchecks and disables the box so the unbound target cannot be chosen again on this
            // screen. The setChecked call triggers weiboCheckboxListener and checkBindShare.
            case CHECKIN_SINAWEIBO_NOBINDING:
                updateCheckInUI(_checkin);
                sinaShareCb.setChecked(false);
                sinaShareCb.setEnabled(false);
                editor.remove("sinashareflag");
                editor.remove(username + "_" + assetKey);
                editor.commit();
                cm.getCheckInToast(CHECKIN_SINAWEIBO_NOBINDING, _context);
                break;
            case CHECKIN_QQWEIBO_NOBINDING:
                updateCheckInUI(_checkin);
                qqShareCb.setChecked(false);
                qqShareCb.setEnabled(false);
                editor.remove("qqshareflag");
                editor.remove(username + "_" + assetKey);
                editor.commit();
                cm.getCheckInToast(CHECKIN_QQWEIBO_NOBINDING, _context);
                break;
            // This code covers both an unbound third target and a failed third share. The stored
            // flag is removed, so the box is not pre-checked next time, but it is not disabled.
            case CHECKIN_KAIXINSEND_FALL:
                updateCheckInUI(_checkin);
                editor.remove(username + "_" + assetKey);
                editor.remove("kaixinshareflag");
                editor.commit();
                cm.getCheckInToast(CHECKIN_KAIXINSEND_FALL, _context);
                break;
            // Any code not listed here, for example another value returned by getFromUrltoPost,
            // shows the generic failure toast.
            default:
                cm.getCheckInToast(CHECKIN_STATUS_FAIL, _context);
                break;
            }
        }
    };
    /**
     * Applies pages produced by getData on the UI thread and keeps the "no check-ins" label in
     * step with the row count.
     */
    Handler updateListViewHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // This label is used only in the MSG_SHOW_LIST branch, and its failure text is set
            // only in the exception path.
            TextView loadcheckincontext = (TextView) _context
                    .findViewById(R.id.loadcheckincontext);
            switch (msg.what) {
            case MSG_ADD_LIST:
                // The loader is hidden before the page is checked, so it also disappears when the
                // page is dropped.
                footer.findViewById(R.id.listLoading).setVisibility(View.GONE);
                Log.v("==MSG_ADD_LIST==", "MSG_ADD_LIST");
                try {
                    // The page fetched by getData's thread. It is added only where it still
                    // follows the rows shown: a second load started for the same rows brings the
                    // same page. Any exception, for example from a null checkinAdapter, is
                    // swallowed and the page is skipped.
                    ArrayList<CheckIn> arr = (ArrayList<CheckIn>) msg.obj;
                    if (arr != null && msg.arg1 == checkinAdapter.getCount()) {
                        for (int j = 0; j < arr.size(); j++) {
                            checkinAdapter.add(arr.get(j));
                        }
                        // Redraws once after the whole page has been added, because
                        // CheckinAdapter.add does not notify.
                        checkinAdapter.notifyDataSetChanged();
                    }
                } catch (Exception e) {
                }
                break;
            case MSG_SHOW_LIST:
                // The adapter set in onCreate, read directly because checkinAdapter may still be
                // null at this point.
                CheckinAdapter myAdapter = (CheckinAdapter) getListAdapter();
                Log.v("==MSG_SHOW_LIST==", "MSG_SHOW_LIST");
                ArrayList<CheckIn> arrList = (ArrayList<CheckIn>) msg.obj;
                try {
                    // An empty or null page adds nothing and leaves checkinAdapter as it was; only
                    // the label logic below runs.
                    if (arrList != null && arrList.size() > 0) {
                        for (int j = 0; j < arrList.size(); j++) {
                            myAdapter.add(arrList.get(j));
                        }
                        // From here on, paging, inserts and ratings can use the field.
                        checkinAdapter = myAdapter;
                        checkinAdapter.notifyDataSetChanged();
                    }
                    footer.findViewById(R.id.listLoading).setVisibility(
                            View.GONE);
                    // The footer counts as one item, so a count of 1 means no data rows and shows
                    // the empty label; anything above 1 hides it.
                    if ((getListView().getCount() - 1) == 0) {
                        if (loadcheckincontext.getVisibility() == View.GONE
                                && loadcheckincontext != null) {
                            loadcheckincontext.setVisibility(View.VISIBLE);
                        }
                    } else if ((getListView().getCount() - 1) > 0) {
                        if (loadcheckincontext.getVisibility() == View.VISIBLE
                                && loadcheckincontext != null) {
                            loadcheckincontext.setVisibility(View.GONE);
                        }
                    }
                } catch (Exception e) {
                    // Shows the failure text only if the label is hidden; a label that is already
                    // visible keeps its current text.
                    if (loadcheckincontext.getVisibility() == View.GONE
                            && loadcheckincontext != null) {
                        loadcheckincontext.setText("加载失败");
                    }
                    Log.v(TAG, "MSG_SHOW_LIST is Exception ");
                    Log.v(TAG, "+++++++++arrList is null++++++++++++++++");
                }
                break;
            default:
                Log.v(TAG, "+++++++++arrList is null++++++++++++++++");
                break;
            }
            // super.handleMessage is empty in Handler, so calling it after the switch has no
            // effect.
            super.handleMessage(msg);
        }
    };

    /**
     * ArrayAdapter over the same list object it is given (mylist). add, getCount and getItem work
     * on that list directly, and callers call notifyDataSetChanged after each change.
     */
    class CheckinAdapter extends ArrayAdapter<CheckIn> {
        /**
         * The same reference ArrayAdapter keeps internally, so reads through getCount and getItem
         * see rows added by either path.
         */
        private List<CheckIn> _item;

        private Context _context;

        /**
         * The layout id is passed only to the superclass; getView inflates checkin_listview
         * itself.
         */
        public CheckinAdapter(Context context, int textViewResourceId,
                List<CheckIn> item) {
            super(context, textViewResourceId, item);
            _item = item;
            _context = context;
        }

        /**
         * Unlike ArrayAdapter.add, this neither notifies nor locks. Callers redraw after the whole
         * batch.
         */
        @Override
        public void add(CheckIn checkin) {
            // A null list is replaced by a new one, which from then on is no longer the list the
            // superclass holds.
            if (_item == null) {
                _item = new ArrayList<CheckIn>();
            }
            _item.add(checkin);
        }

        /**
         * Used by updateCheckInUI to put a new check-in at index 0, above older ones.
         */
        public void add(int index, CheckIn checkin) {
            _item.add(index, checkin);
        }

        /**
         * Used by friendHandler to store a row again after its counts change.
         */
        public void set(int index, CheckIn checkIn) {
            _item.set(index, checkIn);
        }

        /**
         * Reports 0 for a null list, so the MSG_ADD_LIST check and the listener's getItem can run
         * before any rows exist.
         */
        @Override
        public int getCount() {
            return _item == null ? 0 : _item.size();

        }

        /**
         * A position outside the list, such as the footer's, throws IndexOutOfBoundsException,
         * which FriendOnItemClickListener catches.
         */
        @Override
        public CheckIn getItem(int position) {
            return _item.get(position);
        }

        /**
         * Binds one CheckIn to a row view; each field is set only if the row layout contains its
         * view.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View _convertView = convertView;
            // A recycled view is reused as it is, since every bound field is overwritten below.
            if (convertView == null) {
                LayoutInflater factory = LayoutInflater.from(_context);
                View textEntryView = factory.inflate(R.layout.checkin_listview,
                        null);
                _convertView = textEntryView;
            }
            CheckIn checkin = _item.get(position);
            if (checkin != null) {
                TextView nametv = (TextView) _convertView
                        .findViewById(R.id.unametx);
                if (nametv != null) {
                    // A null username would throw here, because the name is trimmed before it is
                    // shown.
                    String name = (checkin.getUsername()).trim();
                    nametv.setText(name);
                }
                TextView checkincreatetime = (TextView) _convertView
                        .findViewById(R.id.checkincreatetime);
                if (checkincreatetime != null) {
                    String createtime = checkin.getCreatetime();
                    checkincreatetime.setText(createtime);
                }
                TextView text_comments = (TextView) _convertView
                        .findViewById(R.id.text_comments);
                if (text_comments != null) {
                    String textComments = checkin.getText_comments();
                    text_comments.setText(textComments);
                }
                TextView usefulView = (TextView) _convertView
                        .findViewById(R.id.useful);
                if (usefulView != null) {
                    long useful = checkin.getUseful();
                    // Counts above 99 are shown as "99+". For example, 100 shows "99+" and 99
                    // shows "99".
                    if (useful > 99) {
                        usefulView.setText("99+");
                    } else {
                        usefulView.setText(useful + "");
                    }
                }
                TextView uselessView = (TextView) _convertView
                        .findViewById(R.id.useless);
                if (uselessView != null) {
                    long useless = checkin.getUseless();
                    if (useless > 99) {
                        uselessView.setText("99+");
                    } else {
                        uselessView.setText(useless + "");
                    }
                }
            }
            return _convertView;
        }

    }
}
