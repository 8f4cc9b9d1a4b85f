/*
 * Checks under Robolectric that logging out from MainActivity's settings screen clears the saved
 * login, relabels the first settings row and makes the add button start LoginActivity. The test
 * stores a logged-in user in AppPreferences before the activity is built, so the screen opens in
 * the logged-in state.
 */
package app.core.ui.main.fragment;

import static com.sytelor.app.charsoogh.TestSupport.backend;
import static com.sytelor.app.charsoogh.TestSupport.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.LoginActivity;
import com.sytelor.app.charsoogh.activity.MainActivity;
import com.sytelor.app.charsoogh.utils.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    @Test
    public void logoutClearsTheLoginAndNewAdThenAsksToLogIn() {
        // Resets the Backend server to its seed data so the activity's requests get known replies.
        backend();
        AppPreferences prefs = AppPreferences.getInstance(RuntimeEnvironment.getApplication());
        prefs.saveLogin("1");
        prefs.setUserNumber("09120000001");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.setting_ll).performClick();
        // Runs pending main-looper work so the settings rows exist before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup rows = main.findViewById(R.id.setting_rows);
        TextView first = (TextView) rows.getChildAt(0);
        assertEquals(main.getString(R.string.frag_logout), first.getText().toString());

        first.performClick();
        assertFalse(prefs.isLogged());
        assertEquals("", prefs.getUid());
        // The first row is read again after the click, and it now offers login instead of logout.
        assertEquals(main.getString(R.string.login), ((TextView) rows.getChildAt(0)).getText().toString());

        // Without a login, the add button has to lead to LoginActivity; started waits until it
        // does.
        main.findViewById(R.id.add_civ).performClick();
        assertTrue(started(LoginActivity.class) != null);
    }
}
