package com.vallerio.bt_bulb.ui.fragments.vallerio.main;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.vallerio.bt_bulb.R;

/**
 * A plain screen: nothing in the app calls a member of it.
 */
public class VallerioBuyFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_buy_vallerio, container, false);
    }
}
