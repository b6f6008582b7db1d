/*
 * Lets other apps read the signed-in user's account details as a cursor with at most one row. The
 * row is filled only when the manager exists, the user is logged in and a "flipboard" account is
 * present; otherwise the cursor has columns but no rows. The URI, projection and selection are not
 * used, and writes change nothing.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.app.FlipboardApplication;
import flipboard.service.Account;
import flipboard.service.FlipboardManager;
import flipboard.service.User;

public class UserContentProvider extends ContentProvider {

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("flipboard.auth", "user", 1);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Returns the uid as text only if it parses as a long below Integer.MAX_VALUE, and "0"
     * otherwise. For example, 42 gives "42", 3000000000 gives "0", and non-numeric text gives "0"
     * after printing the stack trace. Integer.MAX_VALUE itself also gives "0".
     */
    private static String getUserIdString(User user) {
        String s = String.valueOf(user.uid);
        try {
            long l = Long.parseLong(s);
            if (l < Integer.MAX_VALUE) {
                return s;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "0";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(new String[] {"username", "displayName", "avatar", "numberOfMagazine", "uid", "accessToken", "refreshToken", "uid-long"});

        FlipboardApplication.waitForInit();

        if (FlipboardManager.instance != null) {
            User user = FlipboardManager.instance.getUser();
            if (user.isLoggedIn()) {
                Account account = user.getAccount("flipboard");
                if (account != null) {
                    int countMagazines = user.getMagazines().size();
                    // The values follow the column order declared above. The "uid" column gets the
                    // capped form, while "uid-long" always carries the full uid.
                    cursor.addRow(new String[] {account.userInfo.screenname, account.getName(), account.userInfo.getProfileImage(), String.valueOf(countMagazines), getUserIdString(user), account.getCredentials().accessToken, account.getCredentials().refreshToken, String.valueOf(user.uid) });
                }
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        // The same type string is returned for every URI; the matcher is not consulted.
        return "user";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Not supported.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Not supported.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Not supported.
        return 0;
    }
}
