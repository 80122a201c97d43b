package com.IXSANOR.WatermarkNet;

import android.app.Dialog;
import android.content.Context;

/**
 * The first-run agreement and privacy dialog; Welcome fills its text and buttons.
 */
public class PrivacyDialog extends Dialog {
    public PrivacyDialog(Context context) {
        super(context);
        setContentView(R.layout.privacy_dialog);
        setCancelable(false);
    }
}
