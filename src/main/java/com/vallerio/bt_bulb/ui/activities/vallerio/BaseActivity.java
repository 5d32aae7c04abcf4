package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.widget.Toast;

import com.afollestad.materialdialogs.MaterialDialog;
import com.vallerio.bt_bulb.ApplicationLoader;
import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.UserStorage;
import com.vallerio.bt_bulb.events.rx_bus.AllPermissionsGrantedRxEvent;
import com.vallerio.bt_bulb.ui.dialogs.ProgressDialogs;
import com.vallerio.bt_bulb.ui.fragments.BaseScreenFragment;
import com.vallerio.bt_bulb.utils.ErrorActions;
import com.vallerio.bt_bulb.utils.EventTracker;
import com.vallerio.bt_bulb.utils.RxBus;

import java.util.List;

import javax.inject.Inject;

import rx.Observable;

/**
 * The screens' base: the event bus and the user's database, fragments found by their tag, a
 * progress dialog, messages, analytics and back handling.
 */
public abstract class BaseActivity extends AppCompatActivity {
    @Inject
    protected RxBus rxBus;
    protected UserStorage userStorage = new UserStorage();

    private MaterialDialog progress;
    private int backStackCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ApplicationLoader.getAppComponent().inject(this);
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            int count = getSupportFragmentManager().getBackStackEntryCount();
            boolean popped = count < backStackCount;
            backStackCount = count;
            onBackStackChanged(count);
            if (popped) onBackStackPopped(count);
        });
        initialize();
    }

    /** When every permission asked for is granted, the tabs waiting for them are told. */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        for (int result : grantResults) {
            if (result != PackageManager.PERMISSION_GRANTED) return;
        }
        if (grantResults.length > 0) rxBus.post(new AllPermissionsGrantedRxEvent());
    }

    @Override
    public void onBackPressed() {
        handleBackPressed();
    }

    /** Called for the system back key; by default it goes back. */
    protected void handleBackPressed() {
        super.onBackPressed();
    }

    protected void initialize() {
    }

    protected void onRefreshRequested() {
    }

    protected void onBackStackChanged(int backStackEntryCount) {
    }

    protected void onBackStackPopped(int backStackEntryCount) {
    }

    protected void showProgressDialog(String message) {
        runOnUiThread(() -> {
            hideProgressNow();
            progress = ProgressDialogs.builder(this)
                    .content(TextUtils.isEmpty(message) ? getString(R.string.default_progress_dialog_title_vallerio) : message)
                    .progress(true, 0)
                    .build();
            progress.show();
        });
    }

    protected void hideProgressDialog() {
        runOnUiThread(this::hideProgressNow);
    }

    private void hideProgressNow() {
        if (progress != null && progress.isShowing()) progress.dismiss();
    }

    protected void showProgress() {
        showProgressDialog(null);
    }

    protected void hideProgress() {
        hideProgressDialog();
    }

    protected void showMessage(@StringRes int message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }

    protected void showError(@StringRes int message) {
        showMessage(message);
    }

    protected void showErrorText(String message) {
        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
    }

    protected void trackEvent(String category, String action, String label, String screen) {
        EventTracker.track(this, category, action, label, screen);
    }

    protected void openUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    protected void sendCommand(Observable<byte[]> command) {
        ErrorActions.subscribe(command);
    }

    /** The visible fragment, or null. */
    protected Fragment getCurrentFragment() {
        List<Fragment> fragments = getSupportFragmentManager().getFragments();
        for (int i = fragments.size() - 1; i >= 0; i--) {
            if (fragments.get(i).isVisible()) return fragments.get(i);
        }
        return null;
    }

    /** The fragment added under its class's simple name, or null. */
    protected <T extends Fragment> T findFragment(Class<T> type) {
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(type.getSimpleName());
        return type.isInstance(fragment) ? type.cast(fragment) : null;
    }

    /** The fragment added under its class's simple name, or a new one. */
    protected <T extends Fragment> T obtainFragment(Class<T> type) {
        T fragment = findFragment(type);
        return fragment != null ? fragment : type.cast(Fragment.instantiate(this, type.getName()));
    }

    /** Puts the fragment, holding the listener, in the container unless it is there. */
    protected void showFragment(int containerId, Fragment fragment, Object listener, String className, String tag, Bundle args) {
        if (fragment == null) return;
        setListener(fragment, listener);
        if (args != null) fragment.setArguments(args);
        if (!fragment.isAdded()) {
            getSupportFragmentManager().beginTransaction().replace(containerId, fragment, tag).commit();
        }
    }

    /**
     * Shows the fragment (created from its class name when null) in the container and hides the
     * others. False when the screen can no longer change its fragments.
     */
    protected boolean replaceFragment(int containerId, Fragment fragment, String className, String tag, List<Fragment> toHide) {
        return replaceFragmentWithListener(containerId, fragment, null, className, tag, toHide);
    }

    protected boolean replaceFragmentWithListener(int containerId, Fragment fragment, Object listener, String className, String tag, List<Fragment> toHide) {
        FragmentManager manager = getSupportFragmentManager();
        if (isFinishing() || manager.isStateSaved()) return false;
        FragmentTransaction transaction = manager.beginTransaction();
        if (fragment == null) {
            fragment = Fragment.instantiate(this, className);
            transaction.add(containerId, fragment, tag);
        } else {
            transaction.show(fragment);
        }
        if (listener != null) setListener(fragment, listener);
        for (Fragment other : toHide) {
            if (other != null) transaction.hide(other);
        }
        transaction.commitNow();
        return true;
    }

    private static void setListener(Fragment fragment, Object listener) {
        if (fragment instanceof BaseScreenFragment) ((BaseScreenFragment) fragment).setListener(listener);
    }
}
