package com.obvalin.utility.placeapi;

import com.obvalin.structure.BaseActivity;

/**
 * Place search; opened by GetAddress for result 550, which reads back "address" and a
 * model.subtask.Location under its class name.
 */
public class PlaceSearchActivity extends BaseActivity {
}
