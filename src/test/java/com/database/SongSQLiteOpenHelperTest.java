/*
 * Checks the song database helper at version 2 under Robolectric: a new database is created with
 * its seeded songs, and a version 1 table is upgraded in place. Both tests open the helper by name
 * and count rows with count, which puts its clause into a COUNT query on songDb.
 */
package com.database;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongSQLiteOpenHelperTest {
	final Context ctx = RuntimeEnvironment.getApplication();

	static int count(SQLiteDatabase db, String where) {
		// The clause is pasted into the SQL as it is, so "1" counts every row; try-with-resources
		// closes the cursor.
		try (Cursor c = db.rawQuery("SELECT COUNT(*) FROM songDb WHERE " + where, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test public void aNewDatabaseHasFortySongsTenUnlocked() {
		SQLiteDatabase db = new SongSQLiteOpenHelper(ctx, "new", null, 2).getWritableDatabase();
		assertEquals(40, count(db, "1"));
		assertEquals(10, count(db, "paid='1'"));
		assertEquals(23, count(db, "filename=title"));
	}

	@Test public void aVersionOneDatabaseGetsFilenamesAndTheNewSongs() {
		// Builds a version 1 table with no filename column and two rows; setting version 1 makes
		// the version 2 helper run its upgrade on open.
		SQLiteDatabase old = ctx.openOrCreateDatabase("old", 0, null);
		old.execSQL("CREATE TABLE songDb(title VARCHAR(50),maxScore INT,highScore INT,paid BIT, bonus INT)");
		old.execSQL("INSERT INTO songDb VALUES('Exodus', 0, 12, 1, 0)");
		old.execSQL("INSERT INTO songDb VALUES('Menuet', 816, 0, 0, 0)");
		old.setVersion(1);
		old.close();
		SQLiteDatabase db = new SongSQLiteOpenHelper(ctx, "old", null, 2).getWritableDatabase();
		// After the upgrade there are 20 rows, and both old songs have their title as file name,
		// with Exodus keeping its high score of 12.
		assertEquals(20, count(db, "1"));
		assertEquals(2, count(db, "filename=title AND title IN ('Exodus','Menuet')"));
		assertEquals(1, count(db, "highScore=12"));
		assertEquals(1, count(db, "filename='liangzhu'"));
	}
}
