/*
 * Base binding type for one fleet history row, holding the row layout and its two text views; the
 * concrete subclass passes them in, with rlTask being the root view itself.
 */
package com.obvalin.databinding;

import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout_fleet_history: one day of the fleet history list.
 */
public abstract class LayoutFleetHistoryBinding extends ViewDataBinding {
    @NonNull
    public final RelativeLayout rlTask;

    @NonNull
    public final TextView tvAddress;

    @NonNull
    public final TextView tvTimeAndType;

    /**
     * The views must be passed in the order rlTask, tvAddress, tvTimeAndType.
     */
    protected LayoutFleetHistoryBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                        RelativeLayout rlTask, TextView tvAddress, TextView tvTimeAndType) {
        super(_bindingComponent, _root, _localFieldCount);
        this.rlTask = rlTask;
        this.tvAddress = tvAddress;
        this.tvTimeAndType = tvTimeAndType;
    }
}
