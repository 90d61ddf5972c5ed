/*
 * Shows a login screen with two roles, administrator and operator. Each role is backed by a JSON
 * record in shared preferences that holds a password and an auto-login flag. On creation the
 * activity fixes the orientation, writes any missing record with a fixed default password and
 * auto-login off, and goes straight to MainActivity when a stored record has auto-login on.
 * Tapping a role opens a password popup whose switch state is kept in autoLogin. Confirming
 * compares the input with that role's stored password, and on a match it writes autoLogin back
 * into the record before starting MainActivity with the role code in LOGIN_METHOD.
 */
package com.mimero.dumanscanner_android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.frame.process.AppPrefs;

import org.json.JSONException;
import org.json.JSONObject;

// Login and authentication activity
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {

    public View passwordView;

    /**
     * Role code for the popup that is currently open: 101 means administrator and 102 means
     * operator. The same codes go to MainActivity in the LOGIN_METHOD extra.
     */
    public int loginMethod = 101;

    public TextView adminButton;

    /**
     * Mirrors the popup's switch. showPasswordPopup seeds it from the stored record, and a
     * successful login saves it back.
     */
    public boolean autoLogin;

    /**
     * Set in showPasswordPopup and cleared to null on cancel. onClick checks it before dismissing.
     */
    public PopupWindow passwordPopup;

    public EditText passwordInput;

    public LinearLayout loginLayout;

    public TextView operatorButton;


    // Handle click events
    @Override
    public void onClick(View view) {
        // The admin and operator buttons open the popup for their role, while cancel and confirm
        // belong to the popup view, so all four ids share this one listener.
        switch (view.getId()) {
            case R.id.login_admin:
                showPasswordPopup(101);
                break;
            case R.id.login_cancel:
                if (passwordPopup != null && passwordPopup.isShowing()) {
                    passwordPopup.dismiss();
                    // Dropping the reference lets the check above skip a second dismiss.
                    // Dismissing also fires the listener that shows the role buttons again.
                    passwordPopup = null;
                }
                break;
            case R.id.login_operator:
                showPasswordPopup(102);
                break;
            case R.id.login_sure: {
                String password = passwordInput.getText().toString();
                AppPrefs prefs = AppPrefs.getInstance(null);
                if (loginMethod == 101) {
                    String json = prefs.prefs.getString("LOGIN_ADMIN", "");
                    // An empty record ends the handler with no toast and no navigation.
                    if (json.isEmpty()) return;
                    try {
                        JSONObject obj = new JSONObject(json);
                        // Plain string comparison against the stored value. A record without a
                        // password key throws JSONException, which is only printed.
                        if (password.equals(obj.getString("password"))) {
                            // The switch state is saved only after a correct password, so toggling
                            // it and then cancelling leaves the stored flag unchanged.
                            obj.put("auto_login", autoLogin);
                            SharedPreferences.Editor editor = prefs.prefs.edit();
                            editor.putString("LOGIN_ADMIN", obj.toString());
                            // commit writes synchronously, so the flag is stored before
                            // MainActivity starts.
                            editor.commit();
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.putExtra("LOGIN_METHOD", 101);
                            // The activity is not finished here, so it stays on the back stack
                            // behind MainActivity, unlike the auto-login path in onCreate.
                            startActivity(intent);
                        } else {
                            // Shown centred for a wrong password, and the popup stays open for
                            // another try.
                            Toast toast = Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    // Any loginMethod other than 101 is treated as operator.
                    String json = prefs.prefs.getString("LOGIN_OPERATOR", "");
                    if (json.isEmpty()) return;
                    try {
                        JSONObject obj = new JSONObject(json);
                        if (password.equals(obj.getString("password"))) {
                            obj.put("auto_login", autoLogin);
                            SharedPreferences.Editor editor = prefs.prefs.edit();
                            editor.putString("LOGIN_OPERATOR", obj.toString());
                            editor.commit();
                            Intent intent = new Intent(this, MainActivity.class);
                            intent.putExtra("LOGIN_METHOD", 102);
                            startActivity(intent);
                        } else {
                            Toast toast = Toast.makeText(this, "密码错误", Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER, 0, 0);
                            toast.show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Large screens are locked to landscape and all others to portrait. The check avoids a
        // redundant request when the orientation is already set.
        if (MyApplication.isLargeScreen) {
            if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }
        } else if (getRequestedOrientation() != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.login_activity);
        AppPrefs prefs = AppPrefs.getInstance(this);
        // Both records are read before either default is written, so json1 and json2 hold the
        // values from before this run.
        String json1 = prefs.prefs.getString("LOGIN_ADMIN", "");
        String json2 = prefs.prefs.getString("LOGIN_OPERATOR", "");
        if (!json1.isEmpty()) {
            try {
                JSONObject obj = new JSONObject(json1);
                // With admin auto-login on, the activity finishes here, but execution goes on to
                // check the operator record and bind the views.
                if (obj.getBoolean("auto_login")) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("LOGIN_METHOD", 101);
                    startActivity(intent);
                    finish();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // First run for this role: a record is created with the default password and
            // auto-login off, so later reads in onClick and the popup find both keys.
            JSONObject obj2 = new JSONObject();
            try {
                obj2.put("password", "123456");
                obj2.put("auto_login", false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences.Editor editor = prefs.prefs.edit();
            editor.putString("LOGIN_ADMIN", obj2.toString());
            editor.commit();
        }
        if (!json2.isEmpty()) {
            try {
                JSONObject obj3 = new JSONObject(json2);
                // isFinishing stops a second MainActivity launch when admin auto-login has already
                // fired, so admin wins if both flags are set.
                if (obj3.getBoolean("auto_login") && !isFinishing()) {
                    Intent intent2 = new Intent(this, MainActivity.class);
                    intent2.putExtra("LOGIN_METHOD", 102);
                    startActivity(intent2);
                    finish();
                }
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        } else {
            JSONObject obj4 = new JSONObject();
            try {
                obj4.put("password", "123456");
                obj4.put("auto_login", false);
            } catch (JSONException e3) {
                e3.printStackTrace();
            }
            SharedPreferences.Editor editor = prefs.prefs.edit();
            editor.putString("LOGIN_OPERATOR", obj4.toString());
            editor.commit();
        }
        // The views are bound even when the activity is finishing, because onCreate never returns
        // early.
        this.loginLayout = (LinearLayout) findViewById(R.id.login_lay);
        this.adminButton = (TextView) findViewById(R.id.login_admin);
        this.adminButton.setOnClickListener(this);
        this.operatorButton = (TextView) findViewById(R.id.login_operator);
        this.operatorButton.setOnClickListener(this);
    }


    // Show password popup dialog
    public final void showPasswordPopup(int userForm) {
        // Stored first because onClick reads it on confirm to choose which record to check.
        this.loginMethod = userForm;
        // The role buttons are hidden while the popup shows and restored by the dismiss listener
        // below.
        this.loginLayout.setVisibility(View.GONE);
        this.passwordView = View.inflate(this, R.layout.admin_password_view, null);
        // Width is 300 scaled by MyApplication.pixelUnit, for example 900 pixels when pixelUnit is
        // 3. The final true makes the popup focusable so the password field can take input.
        this.passwordPopup = new PopupWindow(this.passwordView, (int) (300.0f * MyApplication.pixelUnit), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        // adminButton only supplies the window token. With Gravity.CENTER the popup is centred
        // whichever role was chosen.
        this.passwordPopup.showAtLocation(this.adminButton, Gravity.CENTER, 0, 0);
        this.passwordPopup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                LoginActivity.this.loginLayout.setVisibility(View.VISIBLE);
            }
        });
        TextView loginTitle = (TextView) this.passwordView.findViewById(R.id.login_title);
        this.passwordInput = (EditText) this.passwordView.findViewById(R.id.login_password_input);
        Switch autoLoginSwitch = (Switch) this.passwordView.findViewById(R.id.login_switch);
        autoLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                LoginActivity.this.autoLogin = isChecked;
            }
        });
        TextView cancelButton = (TextView) this.passwordView.findViewById(R.id.login_cancel);
        cancelButton.setOnClickListener(this);
        TextView sureButton = (TextView) this.passwordView.findViewById(R.id.login_sure);
        sureButton.setOnClickListener(this);
        // The admin flag is read first for both roles. For the operator role it is then
        // overwritten by the operator record.
        boolean autoLogin = false;
        AppPrefs prefs = AppPrefs.getInstance(null);
        String json = prefs.prefs.getString("LOGIN_ADMIN", "");
        try {
            // Parsing an empty record throws JSONException, which is printed and leaves autoLogin
            // false.
            JSONObject obj = new JSONObject(json);
            autoLogin = obj.getBoolean("auto_login");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String title;
        if (this.loginMethod == 101) {
            title = "管理员密码";
        } else {
            title = "操作员密码";
            String json2 = prefs.prefs.getString("LOGIN_OPERATOR", "");
            try {
                JSONObject obj2 = new JSONObject(json2);
                autoLogin = obj2.getBoolean("auto_login");
            } catch (JSONException e2) {
                e2.printStackTrace();
            }
        }
        loginTitle.setText(title);
        // The field is set before setChecked, and setChecked may also fire the listener above,
        // which writes the same value, so the field and the switch agree either way.
        this.autoLogin = autoLogin;
        autoLoginSwitch.setChecked(autoLogin);
    }
}
