/*
 * Serves the city table of a bundled SQLite database through a content provider. Two URI paths are
 * matched: "city" for builder-based queries and inserts, and "rawcity", where the selection string
 * is the whole statement. The database file is cities4.db in the app's files directory, and
 * CityDatabaseHelper can overwrite it from the asset of the same name or check that it opens.
 * Delete, update and getType do nothing.
 */
package com.uw.dmiweather;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CityProvider extends ContentProvider
{
  private CityDatabaseHelper dbHelper;
  private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

  static
  {
    // Codes 10 and 30 are the values that the switch statements in insert and query test.
    uriMatcher.addURI("com.uw.dmiweather.CityProvider", "city", 10);
    uriMatcher.addURI("com.uw.dmiweather.CityProvider", "rawcity", 30);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs)
  {
    return 0;
  }

  @Override
  public String getType(Uri uri)
  {
    return null;
  }

  public Uri insert(Uri uri, ContentValues values)
  {
    SQLiteDatabase db = this.dbHelper.getWritableDatabase();
    // Only the city path accepts inserts; any other URI, including rawcity, throws.
    switch (uriMatcher.match(uri))
    {
    default:
    	throw new IllegalArgumentException("Unknown URI: " + uri);
    case 10:
    	long rowId = db.insert("city", null, values);
    	// Notifies observers of the given URI so that cursors watching it can requery.
    	getContext().getContentResolver().notifyChange(uri, null);
    	// db.insert returns the new row id, or -1 on failure, so the result is a relative Uri such
    	// as "city/42", or "city/-1".
    	return Uri.parse("city/" + rowId);
    }
  }

  public boolean onCreate()
  {
    this.dbHelper = new CityDatabaseHelper(getContext());
    return true;
  }

  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
  {
    SQLiteDatabase db = this.dbHelper.getReadableDatabase();
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    // An unmatched URI gives a null cursor here, whereas insert throws for one.
    switch (uriMatcher.match(uri))
    {
    default:
      return null;
    case 10:
      queryBuilder.setTables("city");
      // Projection, selection, arguments and sort order are passed through unchanged, with no
      // grouping, having or limit.
      return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
    case 30:
      // the selection is run as a complete SQL statement
      return db.rawQuery(selection, null);
    case 20:
    }
    queryBuilder.setTables("city");
    queryBuilder.appendWhere("_id=" + uri.getLastPathSegment());
    return queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder, null);
  }

  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
  {
    return 0;
  }

  /**
   * Opens cities4.db by absolute path. onCreate and onUpgrade are empty, so the table must already
   * exist in the copied file.
   */
  protected static final class CityDatabaseHelper extends SQLiteOpenHelper
  {
    /**
     * Static, so it is shared by all helper instances and set again by each constructor call;
     * copyDatabaseFromAssets and databaseExists read it.
     */
    private static String databasePath;
    private Context context;

    CityDatabaseHelper(Context context)
    {
      // An absolute name makes SQLiteOpenHelper open that file instead of one in the default
      // databases directory, at schema version 1.
      super(context, context.getFilesDir().getAbsolutePath() + "/cities4.db", null, 1);
      databasePath = context.getFilesDir().getAbsolutePath();
      this.context = context;
    }

    private void copyDatabaseFromAssets()
    {
        AssetManager assetManager = context.getAssets();
        String inFileName = "cities4.db";
        String outFileName = databasePath + "/" + "cities4.db";
        // try-with-resources closes both streams even when the copy throws. Errors are printed and
        // swallowed, so the caller gets no signal of a failed copy.
        try (InputStream inputStream = assetManager.open(inFileName);
             OutputStream outputStream = new FileOutputStream(outFileName)) {
            byte buffer[] = new byte[1024];
            int read;
            // The loop ends when read returns -1 at the end of the asset stream.
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean databaseExists()
    {
      // Any failure to open, such as a missing or unreadable file, is caught and leaves db null,
      // so the method returns false.
      SQLiteDatabase db = null;
      try
      {
        // A read-only open tests the file without creating it.
        db = SQLiteDatabase.openDatabase(databasePath + "/cities4.db", null, SQLiteDatabase.OPEN_READONLY);
      }
      catch (Exception e)
      {
      }

      if (db != null) {
        db.close();
      }

      return db != null;
    }

    public void onCreate(SQLiteDatabase db)
    {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    // copies the bundled database over the current one and removes the old database file
    public void replaceDatabase()
    {
      // The database held by the helper is closed before the copy writes over its file.
      getReadableDatabase().close();
      copyDatabaseFromAssets();
      if (!"cities2.db".equals("")){
        File oldDB = new File(databasePath + "/" + "cities2.db");
        oldDB.delete();
      }
    }
  }
}
