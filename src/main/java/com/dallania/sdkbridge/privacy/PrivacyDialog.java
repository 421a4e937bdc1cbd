/*
 * A dialog without a title bar whose content is the privacy_dialog layout.
 */
package com.dallania.sdkbridge.privacy;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.dallania.sdkbridge.R;

public class PrivacyDialog extends Dialog {
    public PrivacyDialog(Context context) {
        super(context);
        // Android requires this before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.privacy_dialog);
    }
}
