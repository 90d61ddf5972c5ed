/*
 * Drives LoginActivity and MainActivity under Robolectric as a user taps them, checking how the
 * chosen role, a password and the auto sign-in switch decide which activity starts and with which
 * role number. The admin button yields 101 and the operator button 102, carried in the
 * LOGIN_METHOD extra, MainActivity.loginMethod and DbHelper's loginType. Results are read from the
 * latest toast and from the intent a sign-in queues. The record and password tests also rely on
 * stored state, a save_data row and saved passwords, that later activities read back.
 */
package com.mimero.dumanscanner_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import scanner.core.display.storage.DbHelper;

/** Sign in by role, auto sign-in, role switch from Settings, password change. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest extends ScannerTestSupport {

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneOpensMainWithTheRole() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A refused sign-in queues no activity, so signIn gives null, and the same popup takes the
        // retry below.
        assertNull(signIn(login, R.id.login_operator, "654321"));
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());

        ((EditText) login.passwordView.findViewById(R.id.login_password_input)).setText("123456");
        login.passwordView.findViewById(R.id.login_sure).performClick();
        // MainActivity is built from the intent of the accepted sign-in, so the operator role 102
        // shows both on the activity and in DbHelper.
        Intent intent = shadowOf(login).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(102, main.loginMethod);
        assertEquals(102, DbHelper.getInstance(null).loginType);
    }

    @Test
    public void autoSignInSkipsThePasswordOnTheNextStart() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // A first start with nothing saved starts no activity by itself and waits for a role to be
        // chosen.
        assertNull(shadowOf(login).getNextStartedActivity());
        login.findViewById(R.id.login_admin).performClick();
        login.passwordView.findViewById(R.id.login_switch).performClick();
        ((EditText) login.passwordView.findViewById(R.id.login_password_input)).setText("123456");
        login.passwordView.findViewById(R.id.login_sure).performClick();
        assertNotNull(shadowOf(login).getNextStartedActivity());

        // With the admin's switch saved, a new LoginActivity forwards at once to MainActivity with
        // role 101, and no password is typed.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Intent started = shadowOf(next).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(101, started.getIntExtra("LOGIN_METHOD", -1));
    }

    /** The switch turned on in a popup that is cancelled is not saved with a role whose popup shows it off. */
    @Test
    public void cancelledAutoSignInSwitchIsNotSavedWithAnotherRole() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_admin).performClick();
        login.passwordView.findViewById(R.id.login_switch).performClick();
        // Cancelling drops the switch change, so the operator popup, which reuses passwordView,
        // must show the switch off.
        login.passwordView.findViewById(R.id.login_cancel).performClick();
        assertNotNull(signIn(login, R.id.login_operator, "123456"));
        assertFalse(((Switch) login.passwordView.findViewById(R.id.login_switch)).isChecked());

        // Nothing was saved for auto sign-in, so this start again waits for a role to be chosen.
        LoginActivity next = Robolectric.buildActivity(LoginActivity.class).setup().get();
        assertNull(shadowOf(next).getNextStartedActivity());
    }

    @Test
    public void roleSwitchAsksThePasswordAndReloadsThatRolesRecords() {
        // a record the operator saved earlier
        ContentValues row = new ContentValues();
        row.put("id", "P-1");
        row.put("name", "Operator's patient");
        row.put("login_type", 102);
        // The row is written before MainActivity starts, so it is already in the table when
        // records load; signed in as 101 the list is still empty, since the row belongs to 102.
        DbHelper.getInstance(RuntimeEnvironment.getApplication()).openHelper.getWritableDatabase()
                .insert("save_data", null, row);
        MainActivity main = startSignedIn();
        assertTrue(main.records.isEmpty());

        chooseRole(main, R.id.setting_operator);
        assertEquals("操作员密码", ((TextView) main.adminPasswordView.findViewById(R.id.login_title)).getText());
        // A wrong password keeps the current role, 101.
        enterPassword(main, "000000");
        assertEquals("密码错误", ShadowToast.getTextOfLatestToast());
        assertEquals(101, main.loginMethod);

        enterPassword(main, "123456");
        // Accepting the password opens the revise popup, switches to 102 and reloads that role's
        // records, which now include the row.
        assertTrue(main.revisePopup.isShowing());
        assertEquals(102, main.loginMethod);
        assertEquals(1, main.records.size());
        assertEquals("Operator's patient", main.records.get(0).name);
    }

    @Test
    public void changedPasswordWorksOnTheNextSignInAndAMismatchedPairIsRefused() {
        MainActivity main = startSignedIn();
        chooseRole(main, R.id.setting_admin);
        enterPassword(main, "123456");
        View revise = main.reviseView;
        ((EditText) revise.findViewById(R.id.new_operator_password)).setText("111111");
        ((EditText) revise.findViewById(R.id.sure_operator_password)).setText("222222");
        // The two operator fields differ, so that change is refused and the operator password
        // stays 123456, as the last sign-in check shows.
        click(revise, R.id.operator_revise_sure);
        assertEquals("两次输入不一致", ShadowToast.getTextOfLatestToast());
        ((EditText) revise.findViewById(R.id.new_admin_password)).setText("246810");
        ((EditText) revise.findViewById(R.id.sure_admin_password)).setText("246810");
        click(revise, R.id.admin_sure_revise);
        assertEquals("修改成功", ShadowToast.getTextOfLatestToast());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Drops the activities queued so far, so each signIn result below reflects only its own
        // attempt.
        shadowOf(login).clearNextStartedActivities();
        assertNull(signIn(login, R.id.login_admin, "123456"));
        assertNotNull(signIn(login, R.id.login_admin, "246810"));
        assertNull(signIn(login, R.id.login_operator, "111111"));
        assertNotNull(signIn(login, R.id.login_operator, "123456"));
    }

    /** A role button in Settings: MainActivity asks that role's password. */
    static void chooseRole(MainActivity main, int roleButton) {
        // Closing Settings with a role button hands over to MainActivity's password popup for that
        // role.
        closeSettings(main, openSettings(main), roleButton);
        assertTrue(main.loginPopup.isShowing());
    }

    static void enterPassword(MainActivity main, String password) {
        ((EditText) main.adminPasswordView.findViewById(R.id.login_password_input)).setText(password);
        // Confirms the password typed into the popup MainActivity shows for a role change.
        click(main.adminPasswordView, R.id.login_sure);
    }
}
