/*
 * Login screen. A tap on the button checks that both fields are filled, then runs
 * UserService.doLogin through Asynchronous under a loading message. The callback shows the
 * server's answer or opens the requested home screen, and the exception handler reports a network
 * failure. Process, callback and handler must all be set before start.
 */
package com.allavel.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.allavel.R;
import com.allavel.common.asynchronous.AsyncCallback;
import com.allavel.common.asynchronous.AsyncExceptionHandle;
import com.allavel.common.asynchronous.AsyncProcess;
import com.allavel.common.asynchronous.Asynchronous;

import java.util.Map;

/** User name, password, log in. After a login the screen named by the extra homeActivity opens. */
public class UserLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.userlogin);
		findViewById(R.id.login_button).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				login();
			}
		});
	}

	private void login() {
		final String name = ((EditText) findViewById(R.id.login_username)).getText().toString().trim();
		// The name is trimmed but the password is not, so spaces in the password count.
		final String password = ((EditText) findViewById(R.id.login_password)).getText().toString();
		if (name.length() == 0 || password.length() == 0) {
			Toast.makeText(this, "请输入用户名和密码", Toast.LENGTH_SHORT).show();
			return;
		}
		Asynchronous asynchronous = new Asynchronous(this);
		asynchronous.setLoadingMsg("登录中,请稍等...");
		asynchronous.asyncProcess(new AsyncProcess() {
			public int process(Context c, Map<String, Object> inputparameter) throws Exception {
				// doLogin's answer is passed along under "result", and the callback reads it back
				// under the same key.
				setCallbackParameter("result", UserService.getInstance().doLogin(c, name, password));
				return 0;
			}
		});
		asynchronous.asyncCallback(new AsyncCallback() {
			public void callback(Context c, Map<String, Object> outputparameter, Message m) {
				String result = (String) outputparameter.get("result");
				// Any answer other than "ok" is the server's refusal text and is shown as it came.
				// The screen stays open for another try.
				if (!"ok".equals(result)) {
					Toast.makeText(c, result, Toast.LENGTH_SHORT).show();
					return;
				}
				Toast.makeText(c, "登录成功", Toast.LENGTH_SHORT).show();
				// A fully qualified class name in this app, set by UserService.login. Without it
				// the screen just closes.
				String home = getIntent().getStringExtra("homeActivity");
				if (home != null) {
					startActivity(new Intent().setClassName(c, home));
				}
				finish();
			}
		});
		asynchronous.asyncExceptionHandle(new AsyncExceptionHandle() {
			public void handle(Context c, Exception e, Message m) {
				// Reached when process throws, for example when doLogin cannot reach the server or
				// parse its reply.
				Toast.makeText(c, "网络问题,登录失败", Toast.LENGTH_SHORT).show();
			}
		});
		asynchronous.start();
	}
}
