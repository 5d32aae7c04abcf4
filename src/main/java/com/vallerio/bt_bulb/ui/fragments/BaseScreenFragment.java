package com.vallerio.bt_bulb.ui.fragments;

import android.content.res.Configuration;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.vallerio.bt_bulb.AppLog;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.ui.dialogs.ProgressDialogs;
import com.vallerio.bt_bulb.utils.EventTracker;
import com.vallerio.bt_bulb.web.model.BaseControllerResponse;

import rx.Subscription;

/**
 * A screen fragment: progress, errors, screens opened on the back stack, analytics, the day and
 * night theme, and the listener its activity hands it.
 */
public abstract class BaseScreenFragment extends Fragment {
    protected Object listener;
    private MaterialDialog progress;
    private int theme = ProgressDialogs.getTheme();
    // The screen's pending request: cancelled in onDestroy, so no answer reaches a gone screen
    protected Subscription request;

    public void setListener(Object listener) {
        this.listener = listener;
    }

    public String getScreenName() {
        return getClass().getSimpleName();
    }

    @Override
    public void onDestroy() {
        if (request != null) request.unsubscribe();
        super.onDestroy();
    }

    /** Called when the day or night theme changed while the screen is shown. */
    protected void onThemeChanged(int theme) {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (theme != ProgressDialogs.getTheme()) {
            theme = ProgressDialogs.getTheme();
            onThemeChanged(theme);
        }
    }

    protected void showProgress() {
        hideProgress();
        progress = ProgressDialogs.builder(getActivity())
                .content(R.string.default_progress_dialog_title_vallerio)
                .progress(true, 0)
                .show();
    }

    /** May be called from any thread, and when nothing is shown. */
    protected void hideProgress() {
        MaterialDialog shown = progress;
        progress = null;
        if (shown != null) shown.dismiss();
    }

    protected void handleError(Throwable throwable) {
        AppLog.error(getScreenName(), throwable);
        if (isAdded()) Toast.makeText(getActivity(), R.string.error_connection, Toast.LENGTH_SHORT).show();
    }

    protected void handleResponseError(BaseControllerResponse response) {
        if (isAdded()) Toast.makeText(getActivity(), R.string.error_request_refused, Toast.LENGTH_SHORT).show();
    }

    /** Opens the fragment in this screen's place, on the back stack. */
    protected void openFragment(Fragment fragment) {
        int container = ((View) getView().getParent()).getId();
        getFragmentManager().beginTransaction()
                .replace(container, fragment, fragment.getClass().getSimpleName())
                .addToBackStack(null)
                .commit();
    }

    protected void trackEvent(String category, String action, String label, String screen) {
        EventTracker.track(getActivity(), category, action, label, screen);
    }
}
