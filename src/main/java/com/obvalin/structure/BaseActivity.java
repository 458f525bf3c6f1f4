/*
 * Base for the app's activities that fixes the order of setup on creation and reports each resume
 * and pause to the shared AppManager.
 */
package com.obvalin.structure;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.obvalin.appdata.AppManager;

public abstract class BaseActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init(0) sets no content view, since only a positive layout id does; subclasses override
        // init to pass their layout, and it runs before render so the views exist there.
        init(0);
        render(savedInstanceState);
    }

    protected void init(int layout) {
        if (layout > 0) setContentView(layout);
    }

    protected void render(Bundle savedInstanceState) {
    }

    public AppManager getAppManager() {
        return AppManager.getInstance();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAppManager().resume(this);
    }

    @Override
    protected void onPause() {
        // AppManager hears of a pause before super.onPause, and of a resume only after
        // super.onResume.
        getAppManager().pause(this);
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void onFragmentInitialized(BaseFragment fragment){

    }

}
