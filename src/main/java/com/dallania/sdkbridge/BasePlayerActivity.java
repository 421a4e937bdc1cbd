package com.dallania.sdkbridge;

import android.app.Activity;

/**
 * Stand-in for the game's own activity, which is not part of this project: the privacy gate
 * enters it once the user has agreed.
 */
public class BasePlayerActivity extends Activity {
}
