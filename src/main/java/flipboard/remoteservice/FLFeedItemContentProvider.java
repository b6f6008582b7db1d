/*
 * Answers queries from outside the app with feed items of one section, as rows of an in-memory
 * cursor. The caller passes category id, language, country and content type as four selection
 * arguments. RemoteServiceUtil.getSectionId turns these into a section id, and that section's
 * cached items are filtered by content type and copied into rows. Any invalid input or unknown
 * section gives a cursor with the columns but no rows. The URI matcher serves only getType, and
 * writes change nothing.
 */
package flipboard.remoteservice;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import flipboard.io.SectionDataCache;
import flipboard.model.FeedItem;
import flipboard.util.Log;

import java.util.Locale;

/**
 * A content provider that supplies feed items for the api library.
 */
public class FLFeedItemContentProvider extends ContentProvider {
    public static final Log log = Log.getLog("Content provider");

    public static enum ContentType { TEXT, AUDIO };

    /**
     * Code 1 marks the item collection and is registered on both the normal and the debug
     * authority. Code 2 marks a single item and exists only on the normal authority.
     */
    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems", 1);
        uriMatcher.addURI("flipboard.remoteservice.feeds.debug", "feeditems", 1);
        uriMatcher.addURI("flipboard.remoteservice.feeds", "feeditems/#", 2);
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The column order here must match the order of values in addItemRow.
        MatrixCursor cursor = new MatrixCursor(new String[] {
                "_id",
                "title",
                "text",
                "author",
                "type",
                "sourceurl",
                "pagekey",
                "time"
        });

        // The uri, projection, selection and sortOrder are not used; only these four arguments
        // decide the result.
        if (selectionArgs == null || selectionArgs.length != 4 || selectionArgs[0] == null || selectionArgs[1] == null || selectionArgs[2] == null || selectionArgs[3] == null) {
            log.warn("Invalid selection parameters - selection parameters are required");
            return cursor;
        }

        String categoryId = selectionArgs[0];
        String languageString = selectionArgs[1];
        String countryString = selectionArgs[2];
        ContentType type;
        try {
            // valueOf is case-sensitive, so "TEXT" works and "text" throws, which gives an empty
            // cursor.
            type = ContentType.valueOf(selectionArgs[3]);
        } catch (IllegalArgumentException e) {
            Log.mainLog.warnException(e);
            return cursor;
        }

        Locale locale;
        try {
            locale = new Locale(languageString, countryString);
        } catch (Exception e) {
            Log.mainLog.warnException(e);
            return cursor;
        }

        // A null id here means the feeds file is missing or unreadable, or has no entry for this
        // category, locale and type.
        final String sectionId = RemoteServiceUtil.getSectionId(categoryId, locale, type);
        if (sectionId == null) {
            return cursor;
        }

        for (FeedItem item : SectionDataCache.getItems(sectionId)) {
            // Skip items that don't belong for some reason, sanity check the data, etc.
            if (type == ContentType.TEXT && item.isPost()) {
                if ((item.getFullText() == null || item.getFullText().length() <= 0)
                        && (item.getStrippedExcerptText() == null || item.getStrippedExcerptText().length() <= 0)) {
                    log.warn("Text item without text, skipping");
                    continue;
                }
            } else if (type == ContentType.AUDIO && item.isAudio()) {
                // After the swap, the row is built from the first inline item, so its id, title
                // and other columns come from that item and not from the outer one.
                if (item.getAudioURL() == null && item.getInlineItems() != null && item.getInlineItems().size() > 0 && item.getInlineItems().get(0).getAudioURL() != null) {
                    // The audio URL may only be present on the first inline item.
                    item = item.getInlineItems().get(0);
                }
                if (item.getAudioURL() == null) {
                    log.warn("Audio item without a URL, skipping");
                    continue;
                }
            } else {
                // Items of the wrong kind are skipped, for example an audio item in a TEXT query
                // or a post in an AUDIO query.
                continue;
            }

            addItemRow(cursor, item, type);
        }

        return cursor;
    }

    /**
     * Full text is preferred to the excerpt, so the excerpt is used only when full text is null.
     * For audio rows both may be null. The time column is getDateCreated rendered as a decimal
     * string.
     */
    private static void addItemRow(MatrixCursor cursor, FeedItem item, ContentType type) {
        String text = "";
        if (item.getFullText() != null) {
            text = item.getFullText();
        } else {
            text = item.getStrippedExcerptText();
        }

        cursor.addRow(new String[] {
            item.getId(),
            item.getStrippedTitle(),
            text,
            item.getPublisher(),
            type.name(),
            item.getSourceURL(),
            item.getNextPageKey(),
            String.valueOf(item.getDateCreated())
        });
    }

    @Override
    public String getType(Uri uri) {
        // A URI that matches neither pattern throws, for example a single item on the debug
        // authority.
        switch (uriMatcher.match(uri)) {
        case 1:
            return "vnd.android.cursor.dir/vnd.flipboard.feeditems";
        case 2:
            return "vnd.android.cursor.item/vnd.flipboard.feeditems";
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Nothing is stored; the given URI is handed back unchanged.
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
