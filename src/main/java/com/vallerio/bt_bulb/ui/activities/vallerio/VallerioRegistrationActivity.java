package com.vallerio.bt_bulb.ui.activities.vallerio;

import android.content.Intent;
import android.os.Bundle;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.ui.fragments.RemoteLoginFragment;

/**
 * Sign-in, with sign-up and password reset on its back stack. The "next" extra is what to do
 * after sign-in (1: open a support request). The main screen finished when it opened this one, so
 * going back from the first page (also done after sign-in) opens it again.
 */
public class VallerioRegistrationActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration_vallerio);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, RemoteLoginFragment.newInstance(getIntent().getIntExtra("next", 0)))
                    .commit();
        }
    }

    @Override
    protected void handleBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            startActivity(new Intent(this, VallerioMainActivity.class));
        }
        super.handleBackPressed();
    }
}
