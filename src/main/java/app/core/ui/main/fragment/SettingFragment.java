/*
 * Builds the settings screen as text rows inflated in code into one container, each row with its
 * own click action. onActivityCreated clears the container and refills it, so calling it again
 * redraws the rows for the current login state; the logout row does this itself. opener checks
 * login at click time and sends a logged-out user to LoginActivity for screens that need an
 * account. pageOpener starts ActivityPage with a title and a page id.
 */
package app.core.ui.main.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sytelor.app.android.R;
import com.sytelor.app.charsoogh.activity.ActivityFullWidthMapWeb;
import com.sytelor.app.charsoogh.activity.ActivityPage;
import com.sytelor.app.charsoogh.activity.LoginActivity;
import com.sytelor.app.charsoogh.activity.MyAdsActivity;
import com.sytelor.app.charsoogh.activity.PaymentHistoryActivity;
import com.sytelor.app.charsoogh.activity.PlansActivity;
import com.sytelor.app.charsoogh.activity.ProfileActivity;
import com.sytelor.app.charsoogh.utils.AppPreferences;

/**
 * One row per account screen and info page. The rows are built in onActivityCreated, which
 * MainActivity calls again with null on every resume, so the login row follows the login state.
 */
public class SettingFragment extends Fragment {

    public SettingFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_setting, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // It is also called by hand with null. If there is no view, there is nothing to fill.
        if (getView() == null)
            return;

        final AppPreferences settings = AppPreferences.getInstance(getActivity());
        LinearLayout rows = getView().findViewById(R.id.setting_rows);
        // Without this, each call would append a second full set of rows.
        rows.removeAllViews();

        if (settings.isLogged()) {
            addRow(rows, getString(R.string.frag_logout), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The rows are rebuilt right after logout, so the logout row turns into the
                    // login row at once.
                    settings.logout();
                    onActivityCreated(null);
                }
            });
        } else {
            addRow(rows, getString(R.string.login), opener(LoginActivity.class, false));
        }
        // The login check is made at click time, not here, so a row built while logged out still
        // opens its screen after a later login.
        addRow(rows, getString(R.string.user_profile_title_), opener(ProfileActivity.class, true));
        addRow(rows, getString(R.string.my_ads_title_), opener(MyAdsActivity.class, true));
        addRow(rows, getString(R.string.membership_plans), opener(PlansActivity.class, true));
        addRow(rows, getString(R.string.payment_historyy), opener(PaymentHistoryActivity.class, true));
        // Page ids are read from preferences when the rows are built, not when a row is clicked.
        addRow(rows, getString(R.string.frag_about_us), pageOpener(getString(R.string.frag_about_us), settings.getAboutId()));
        addRow(rows, getString(R.string.rules_and_regulation), pageOpener(getString(R.string.rules_and_regulation), settings.getRulesId()));
        addRow(rows, getString(R.string.frag_ads_map), opener(ActivityFullWidthMapWeb.class, false));
    }

    private void addRow(LinearLayout rows, String title, View.OnClickListener listener) {
        // The row is inflated against the container for its layout params but not attached;
        // addView attaches it. The root of row_setting must be a TextView, or the cast fails.
        TextView row = (TextView) LayoutInflater.from(getActivity()).inflate(R.layout.row_setting, rows, false);
        row.setText(title);
        row.setOnClickListener(listener);
        rows.addView(row);
    }

    /**
     * A screen that needs a user id sends a logged-out user to LoginActivity instead.
     */
    private View.OnClickListener opener(final Class<?> screen, final boolean needsLogin) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (needsLogin && !AppPreferences.getInstance(getActivity()).isLogged())
                    startActivity(new Intent(getActivity(), LoginActivity.class));
                else
                    startActivity(new Intent(getActivity(), screen));
            }
        };
    }

    private View.OnClickListener pageOpener(final String title, final String pageId) {
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ActivityPage is given the page through the string extras "title" and "pageId".
                Intent i = new Intent(getActivity(), ActivityPage.class);
                i.putExtra("title", title);
                i.putExtra("pageId", pageId);
                startActivity(i);
            }
        };
    }
}
