/*
 * Base binding type for one key/value row: a concrete subclass locates the two text views and
 * hands them to the constructor, and callers then reach them through these final fields.
 */
package com.obvalin.databinding;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.databinding.ViewDataBinding;

/**
 * Binding of layout_addtional_info: one key/value row of the additional history list.
 */
public abstract class LayoutAddtionalInfoBinding extends ViewDataBinding {
    @NonNull
    public final TextView tvText;

    @NonNull
    public final TextView tvTextValue;

    /**
     * The label view comes before the value view.
     */
    protected LayoutAddtionalInfoBinding(Object _bindingComponent, View _root, int _localFieldCount,
                                         TextView tvText, TextView tvTextValue) {
        super(_bindingComponent, _root, _localFieldCount);
        this.tvText = tvText;
        this.tvTextValue = tvTextValue;
    }
}
