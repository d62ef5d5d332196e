package stubphone;

/*
 * Stand-in for the phone's contacts provider, which Robolectric does not have. The start command
 * and the tests register it for ContactsContract.AUTHORITY; the app never does. It holds a few
 * contacts, Chinese and Latin, in an in-memory SQLite table whose columns are the ones the app
 * reads from ContactsContract.CommonDataKinds.Phone, so the app's own selections run on it.
 */

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;

public class ContactsProvider extends ContentProvider {

    private static final String[][] CONTACTS = {
            {"张三", "13800138000"}, {"李四", "139 0013 9000"}, {"王五", "+86 137-0013-7000"},
            {"Alice", "13600136000"}, {"bob", "13500135000"},
    };

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phone (" + Phone._ID + " INTEGER PRIMARY KEY, " + Phone.CONTACT_ID
                + " INTEGER, " + Phone.DISPLAY_NAME + " TEXT, " + Phone.NUMBER + " TEXT, "
                + Phone.PHOTO_ID + " INTEGER)");
        for (int i = 0; i < CONTACTS.length; i++) {
            db.execSQL("INSERT INTO phone VALUES (?, ?, ?, ?, 0)",
                    new Object[] {i + 1, i + 1, CONTACTS[i][0], CONTACTS[i][1]});
        }
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        // Every URI is answered from the one phone table, unlike the phone's provider, which tells
        // content and filter URIs apart.
        return db.query("phone", projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        return Phone.CONTENT_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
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
