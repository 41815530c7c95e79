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
  private static final UriMatcher uriMatcher = new UriMatcher(-1);

  static
  {
    uriMatcher.addURI("com.uw.dmiweather.CityProvider", "city", 10);
    uriMatcher.addURI("com.uw.dmiweather.CityProvider", "rawcity", 30);
  }

  @Override
  public int delete(Uri paramUri, String paramString, String[] paramArrayOfString)
  {
    return 0;
  }

  @Override
  public String getType(Uri paramUri)
  {
    return null;
  }

  public Uri insert(Uri paramUri, ContentValues paramContentValues)
  {
    int i = uriMatcher.match(paramUri);
    SQLiteDatabase localSQLiteDatabase = this.dbHelper.getWritableDatabase();
    switch (i)
    {
    default:
    	throw new IllegalArgumentException("Unknown URI: " + paramUri);
    case 10:
    	long l = localSQLiteDatabase.insert("city", null, paramContentValues);
    	getContext().getContentResolver().notifyChange(paramUri, null);
    	return Uri.parse("city/" + l);
    }
  }

  public boolean onCreate()
  {
    this.dbHelper = new CityDatabaseHelper(getContext());
    return true;
  }

  public Cursor query(Uri paramUri, String[] paramArrayOfString1, String paramString1, String[] paramArrayOfString2, String paramString2)
  {
    SQLiteDatabase localSQLiteDatabase = this.dbHelper.getReadableDatabase();
    SQLiteQueryBuilder localSQLiteQueryBuilder = new SQLiteQueryBuilder();
    switch (uriMatcher.match(paramUri))
    {
    default:
      return null;
    case 10:
      localSQLiteQueryBuilder.setTables("city");
      return localSQLiteQueryBuilder.query(localSQLiteDatabase, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2, null);
    case 30:
      // the selection is run as a complete SQL statement
      return localSQLiteDatabase.rawQuery(paramString1, null);
    case 20:
    }
    localSQLiteQueryBuilder.setTables("city");
    localSQLiteQueryBuilder.appendWhere("_id=" + paramUri.getLastPathSegment());
    return localSQLiteQueryBuilder.query(localSQLiteDatabase, paramArrayOfString1, paramString1, paramArrayOfString2, null, null, paramString2, null);
  }

  public int update(Uri paramUri, ContentValues paramContentValues, String paramString, String[] paramArrayOfString)
  {
    return 0;
  }

  protected static final class CityDatabaseHelper extends SQLiteOpenHelper
  {
    private static String databasePath;
    private Context context;

    CityDatabaseHelper(Context context)
    {
      super(context, context.getFilesDir().getAbsolutePath() + "/cities4.db", null, 1);
      databasePath = context.getFilesDir().getAbsolutePath();
      this.context = context;
    }

    private void copyDatabaseFromAssets()
    {
        AssetManager assetManager = context.getAssets();
        String inFileName = "cities4.db";
        String outFileName = databasePath + "/" + "cities4.db";
        try (InputStream inputStream = assetManager.open(inFileName);
             OutputStream outputStream = new FileOutputStream(outFileName)) {
            byte buffer[] = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
        } catch (Exception localException) {
            localException.printStackTrace();
        }    }

    public boolean databaseExists()
    {
      SQLiteDatabase db = null;
      try
      {
        db = SQLiteDatabase.openDatabase(this.databasePath + "/cities4.db", null, SQLiteDatabase.OPEN_READONLY);
      }
      catch (Exception e)
      {
      }

      if (db != null) {
        db.close();
      }

      return db != null;
    }

    public void onCreate(SQLiteDatabase paramSQLiteDatabase)
    {
    }

    public void onUpgrade(SQLiteDatabase paramSQLiteDatabase, int paramInt1, int paramInt2)
    {
    }

    // copies the bundled database over the current one and removes the old database file
    public void replaceDatabase()
    {
      getReadableDatabase().close();
      copyDatabaseFromAssets();
      if (!"cities2.db".equals("")){
        File oldDB = new File(this.databasePath + "/" + "cities2.db");
        oldDB.delete();
      }
    }
  }
}
