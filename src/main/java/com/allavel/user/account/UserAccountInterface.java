/*
 * Declares the four account operations UserAccountHelper delegates to: read, add and remove an
 * account, and supply a binder for a service.
 */
package com.allavel.user.account;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public interface UserAccountInterface {
    public UserInfo getAccount(Context context);
    public boolean addAccount(String username, String password, int shareType, Context context);
    public boolean removeAccount(Context context);
    public IBinder getIBinder(Service service, Intent intent);
}
