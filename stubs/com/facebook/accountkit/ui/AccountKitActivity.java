// Stand-in for Facebook Account Kit (com.facebook.accountkit.ui): the phone-number login screen; no text message can be sent here, so it answers "cancelled" at once.
package com.facebook.accountkit.ui;

import android.app.Activity;
import android.os.Bundle;

public class AccountKitActivity extends Activity {
    public enum ResponseType {
        TOKEN
    }

    public enum TitleType {
        APP_NAME
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
