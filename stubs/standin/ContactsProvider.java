/*
 * Stand-in for the Android host's contacts provider (authority com.android.contacts), which
 * Robolectric does not have: contacts and their phone numbers in SQLite, answering the two
 * queries ContactsFragment makes (contacts with its selection and sort, the phones of one
 * contact) and taking inserts on the same two URIs.
 */
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

public class ContactsProvider extends ContentProvider {
    private static final int CONTACTS = 1;
    private static final int PHONES = 2;
    private static final UriMatcher URIS = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        URIS.addURI("com.android.contacts", "contacts", CONTACTS);
        URIS.addURI("com.android.contacts", "data/phones", PHONES);
    }

    private SQLiteDatabase database;

    @Override
    public boolean onCreate() {
        database = SQLiteDatabase.create(null);
        database.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, lookup TEXT, "
                + "display_name TEXT)");
        database.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, "
                + "data1 TEXT, data2 INTEGER)");
        database.execSQL("CREATE VIEW contacts_view AS SELECT _id, lookup, display_name, "
                + "EXISTS (SELECT 1 FROM phones WHERE contact_id = contacts._id) "
                + "AS has_phone_number FROM contacts");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String table = URIS.match(uri) == CONTACTS ? "contacts_view" : "phones";
        return database.query(table, projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String table = URIS.match(uri) == CONTACTS ? "contacts" : "phones";
        return ContentUris.withAppendedId(uri, database.insert(table, null, values));
    }

    /**
     * Returns null for every URI here, unlike the Android contacts provider, which gives the MIME
     * type of its contact and phone URIs.
     */
    @Override
    public String getType(Uri uri) {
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
