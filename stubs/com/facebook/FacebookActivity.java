// Stand-in for Facebook Login (com.facebook): the Facebook login screen; there is no Facebook app or account here, so it answers "cancelled" at once.
package com.facebook;

import android.app.Activity;
import android.os.Bundle;

public class FacebookActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
