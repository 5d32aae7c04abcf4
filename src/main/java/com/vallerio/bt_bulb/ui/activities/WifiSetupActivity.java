package com.vallerio.bt_bulb.ui.activities;

import android.os.Bundle;
import android.widget.TextView;

import com.vallerio.bt_bulb.R;
import com.vallerio.bt_bulb.database.data.Bulb;
import com.vallerio.bt_bulb.ui.activities.vallerio.BaseActivity;

/**
 * Setting the "bulb" extra up on a Wi-Fi network: OK confirms it (RESULT_OK), back cancels.
 */
public class WifiSetupActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setup);
        Bulb bulb = (Bulb) getIntent().getSerializableExtra("bulb");
        ((TextView) findViewById(R.id.text_label)).setText(getString(R.string.wifi_setup_message, bulb == null ? "" : bulb.name));
        findViewById(R.id.btn_ok).setOnClickListener(v -> {
            setResult(RESULT_OK);
            finish();
        });
    }
}
