/*
 * Routes account operations to a UserAccountImpl delegate or, for reads only, to values kept in
 * private shared preferences. One eagerly built instance holds the context, the flag read from a
 * string resource and the sdk level set by init. Each public method delegates only when the level
 * is above 4, the delegate exists and the flag is true. Before init runs the delegate is null, so
 * reads use the preferences and the other calls return false or null.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.allavel.R;

public class UserAccountHelper {
    private static UserAccountHelper ourInstance = new UserAccountHelper();

    public static UserAccountHelper getInstance() {
        return ourInstance;
    }

    /**
     * Starts at 5 before init; init sets 4 only when looking up the AccountManager class throws,
     * and then load is skipped.
     */
    int sdk = 5;

    private Context context;

    private UserAccountInterface userAccountInterface;

    private boolean isneedUserAccount = true;

    public static final String PROKEY = "KuaiShouUserService";

    private UserAccountHelper() {
    }

    public void init(Context con){
        // Only the first non-null context is kept; later calls still re-read the flag through that
        // first context.
        if(context == null){
            context = con;
        }

        String isNeedUserAccountStr = context.getString(R.string.isNeedUserAccount);
        // parseBoolean gives true only for "true" in any letter case; any other resource text
        // turns delegation off.
        isneedUserAccount = Boolean.parseBoolean(isNeedUserAccountStr);

        try {
            Class acmClass = Class.forName("android.accounts.AccountManager");
            if(acmClass != null){
                sdk = 5;
            }
            else
            {
                sdk = 4;
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            sdk = 4;
        }

        if(sdk > 4 ){
            load();
        }
    }

    private void load(){
        if(userAccountInterface == null){
            userAccountInterface = new UserAccountImpl();
        }
    }

    public UserInfo getAccount(Context context){
        if(sdk > 4 && userAccountInterface != null && isneedUserAccount) {
            return userAccountInterface.getAccount(context);
        }
        else{
            // The file name is the same text as PROKEY; a blank username or password means no
            // stored account, and the share type defaults to "0".
            SharedPreferences settings = context.getSharedPreferences("KuaiShouUserService", Context.MODE_PRIVATE);
            String username= settings.getString("username", "");
            String password = settings.getString("password", "");
            String usersharetype = settings.getString("usersharetype", "0");

            if(username != null && username.trim().length() > 0
                    && password != null && password.trim().length() > 0) {
                UserInfo userInfo = new UserInfo();
                userInfo.setUsername(username);
                userInfo.setShareType(usersharetype);
                userInfo.setPassword(password);
                return userInfo;
            }

            return null;
        }
    }

    public boolean addAccount(String username, String password, int shareType, Context context){
        if(sdk > 4 && userAccountInterface != null && isneedUserAccount) {
            return userAccountInterface.addAccount(username, password, shareType, context);
        }
        return false;
    }

    public boolean removeAccount(Context context){
        if(sdk > 4 && userAccountInterface != null && isneedUserAccount) {
            return userAccountInterface.removeAccount(context);
        }
        return false;
    }

    public IBinder getIBinder(Service service, Intent intent){
        if(sdk > 4 && userAccountInterface != null && isneedUserAccount) {
            return userAccountInterface.getIBinder(service, intent);
        }
        return null;
    }
}
