// Stand-in for the support library's AppCompatActivity (android.support.v7.app.AppCompatActivity): a
// FragmentActivity whose toolbar can be set as its action bar, through the framework's action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class AppCompatActivity extends FragmentActivity {
    public void setSupportActionBar(Toolbar toolbar) {
        setActionBar(toolbar);
    }
}
