package com.obvalin.structure;

import androidx.fragment.app.Fragment;

/**
 * Base class of the androidx fragments shown by the launcher screens.
 */
public abstract class BaseFragmentX extends Fragment {

    public BaseFragmentX() {
        super();
    }
}
