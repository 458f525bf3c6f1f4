package com.obvalin.structure;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;

/**
 * Base fragment for screens hosted by a {@link BaseActivity}: once its view is created the host
 * is told through onFragmentInitialized.
 */
public abstract class BaseFragment extends Fragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).onFragmentInitialized(this);
        }
    }
}
