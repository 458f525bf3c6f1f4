/*
 * Builds the row binding by mapping the inflated view tree into an array once, then runs the data
 * binding dirty-flag cycle. invalidateAll sets the single flag and requests a rebind, and
 * hasPendingBindings reports whether the flag is set. executeBindings only clears it, since no
 * views depend on data.
 */
package com.obvalin.databinding;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingComponent;

import com.obvalin.R;

/**
 * The layout has no variables and no expressions: the views are found by id once, and
 * executeBindings has nothing to write.
 */
public class LayoutAddtionalInfoBindingImpl extends LayoutAddtionalInfoBinding {

    @Nullable
    private static final IncludedLayouts sIncludes;
    @Nullable
    private static final SparseIntArray sViewsWithIds;

    static {
        sIncludes = null;
        sViewsWithIds = new SparseIntArray();
        // Each id is mapped to its slot in the bindings array; slot 0 is left for the root
        // LinearLayout.
        sViewsWithIds.put(R.id.tvText, 1);
        sViewsWithIds.put(R.id.tvTextValue, 2);
    }

    @NonNull
    private final LinearLayout mboundView0;

    /** Every flag set means "not bound yet". */
    private long mDirtyFlags = 0xffffffffffffffffL;

    public LayoutAddtionalInfoBindingImpl(@Nullable DataBindingComponent bindingComponent, @NonNull View root) {
        // 3 is the number of slots: the root plus the two ids above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 3, sIncludes, sViewsWithIds));
    }

    private LayoutAddtionalInfoBindingImpl(DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0,
                (TextView) bindings[1],
                (TextView) bindings[2]);
        this.mboundView0 = (LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // This sets the flag so that one (empty) binding pass is scheduled.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized (this) {
            // One bit is enough because there are no variables; it replaces the all-bits-set
            // starting value.
            mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized (this) {
            return mDirtyFlags != 0;
        }
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable) {
        // The layout declares no variables, so there is none to set.
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized (this) {
            // After this, hasPendingBindings returns false until the next invalidateAll.
            mDirtyFlags = 0;
        }
    }
}
