package flipboard.service;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import flipboard.toolbox.HttpUtil;
import flipboard.util.ActivityUtil;
import flipboard.util.Log;

/**
 * A dummy activity that handles deep link launches from facebook app.
 * 1. Grabs the url from activity data.
 * 2. Opens it as a section.
 * 3. Finishes itself.
 */
public class FacebookDeepLinkHandler extends Activity {
    private static Log log = Log.getLog("facebookdeeplinkhandler");

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent startingIntent = getIntent();
        if (startingIntent != null) {
            FlipboardManager.instance.setActivityName("facebook_app");
            Uri uri = startingIntent.getData();
            if (uri != null) {
                // The deep link URL is encoded, prefixed with "url/", and encoded again, so it
                // survives as a single path segment of the resolve section id.
                String flipboardUri = "resolve/flipboard/" + HttpUtil.encode("url/" + HttpUtil.encode(uri.toString()));
                Intent intent = ActivityUtil.createSectionIntent(this, flipboardUri, "facebook_app");
                log.info("Launching section: %s, with extras: %s", intent, intent.getExtras());
                startActivity(intent);
            }
        }
        // This runs whether or not a link was found, so the activity never stays on screen.
        finish();
    }
}
