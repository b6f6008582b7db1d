// Stand-in for Twitter Kit (com.twitter.sdk.android.core.identity): the Twitter authorization web screen; Twitter cannot be reached here, so it answers "cancelled" at once.
package com.twitter.sdk.android.core.identity;

import android.app.Activity;
import android.os.Bundle;

public class OAuthActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_CANCELED);
        finish();
    }
}
