// Stand-in for the phone's media store (authority media): keeps the images an app inserts, each in
// a file. As the phone does for an app of this target, it refuses an app that was not granted the
// storage-write permission. The start and the tests register it with Robolectric.
package standin;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class MediaStoreStandInProvider extends ContentProvider {

    private final Map<Long, ContentValues> mItems = new HashMap<Long, ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("the media store needs " + Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        long id = mItems.size() + 1;
        mItems.put(id, new ContentValues(values));
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (!mItems.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
        // The bytes go to a cache file named after the id, not to shared storage as on a phone.
        File file = new File(getContext().getCacheDir(), "media-" + ContentUris.parseId(uri));
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        ContentValues item = mItems.get(ContentUris.parseId(uri));
        if (item == null) return 0;
        item.putAll(values);
        return 1;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return mItems.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Always null, where the platform media store answers a query with a cursor over its rows.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        ContentValues item = mItems.get(ContentUris.parseId(uri));
        return item == null ? null : item.getAsString("mime_type");
    }
}
