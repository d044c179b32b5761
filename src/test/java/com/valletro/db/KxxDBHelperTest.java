package com.valletro.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KxxDBHelperTest {

	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void createMakesSixTablesAndSeedsBookTypes() {
		// The file does not exist yet, so opening it runs the helper's creation path, not an
		// upgrade.
		SQLiteDatabase db = new KxxDBHelper(context, "new.db", null, 2).getWritableDatabase();
		// The two excluded tables are added by Android and by autoincrement keys, not by the
		// helper. Sorting by name keeps the expected string alphabetical.
		assertEquals("article,authority_message,book_content,book_type,bookcase,message",
				text(db, "select group_concat(name) from (select name from sqlite_master"
						+ " where type = 'table' and name not in ('android_metadata', 'sqlite_sequence') order by name)"));
		assertEquals("id,user_account,book_id,book_name,book_pic,book_flag,read_page,read_time,down_load_url,book_size,book_type_id",
				columns(db, "bookcase"));
		assertEquals("id,user_account,type_name,book_id,book_name,article_title,article_id,article_content",
				columns(db, "article"));
		assertEquals("id,over_time,notice,title,read_flage,message_type,message_id,summary", columns(db, "message"));
		assertEquals("id,source,goodpost,uname,userphoto,ftime,cilck,brief", columns(db, "authority_message"));
		assertEquals(24, columns(db, "book_content").split(",").length);

		StringBuilder expected = new StringBuilder("0,-1,-1,-1,-1;");
		// Rows 1 to 9 follow one pattern, for example n = 1 gives "1,-1,5900,5909,-1;" and n = 9
		// gives "9,-1,5908,5917,-1;". Row 0 is all -1 and row 10 repeats 5918.
		for (int n = 1; n <= 9; n++) {
			expected.append(n).append(",-1,").append(5899 + n).append(',').append(5908 + n).append(",-1;");
		}
		expected.append("10,5918,5918,5918,5918;");
		assertEquals(expected.toString(), text(db, "select group_concat(type_id || ',' || type_id_1 || ',' || type_id_2"
				+ " || ',' || type_id_3 || ',' || type_id_4 || ';', '') from (select * from book_type order by id)"));
		// count(type_name) skips nulls, so this proves every one of the 11 seeded rows has a name.
		assertEquals("11", text(db, "select count(type_name) from book_type"));
	}

	@Test
	public void upgradeToVersion2RebuildsFourTablesWithTheirRowsAndKeepsTheRest() {
		versionOne("up.db", "book_type", "bookcase", "book_content", "article", "message", "authority_message");
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath("up.db"), null);
		// An extra column with a value shows that the rebuild copies row data by column name into
		// the new schema.
		old.execSQL("alter table bookcase add column book_name text");
		old.execSQL("update bookcase set book_name = ?", new Object[] {"A book"});
		old.close();
		SQLiteDatabase db = new KxxDBHelper(context, "up.db", null, 2).getWritableDatabase();
		SQLiteDatabase fresh = new KxxDBHelper(context, "fresh.db", null, 2).getWritableDatabase();
		for (String table : new String[] {"bookcase", "article", "message", "authority_message"}) {
			// Every rebuilt table must match a freshly created one column for column and keep only
			// the old row with id 1.
			assertEquals(columns(fresh, table), columns(db, table));
			assertEquals("1", text(db, "select group_concat(id) from " + table));
		}
		assertEquals("A book", text(db, "select book_name from bookcase"));
		// book_type and book_content are not rebuilt, so they keep the version-1 shape and row.
		assertEquals("id,old", columns(db, "book_type"));
		assertEquals("1", text(db, "select count(*) from book_type"));
		assertEquals("id,old", columns(db, "book_content"));
		assertEquals("1", text(db, "select count(*) from book_content"));
		assertEquals("0", text(db, "select count(*) from sqlite_master where name like 'temp_%'"));
	}

	@Test
	public void upgradeFailsWhenARenamedTableIsMissingAndLeavesVersionOne() {
		// The message table is left out, so renaming it during the upgrade fails.
		versionOne("broken.db", "book_type", "bookcase", "book_content", "article", "authority_message");
		KxxDBHelper helper = new KxxDBHelper(context, "broken.db", null, 2);
		// SQLiteOpenHelper runs the upgrade in a transaction, so the failure rolls back every step
		// and the stored version.
		assertThrows(SQLiteException.class, helper::getWritableDatabase);
		// Closing the helper releases the file before it is reopened read-only.
		helper.close();

		SQLiteDatabase db = SQLiteDatabase.openDatabase(context.getDatabasePath("broken.db").getPath(), null,
				SQLiteDatabase.OPEN_READONLY);
		assertEquals(1, db.getVersion());
		assertEquals("id,old", columns(db, "bookcase"));
		assertEquals("1", text(db, "select count(*) from article"));
		assertEquals("0", text(db, "select count(*) from sqlite_master where name like 'temp_%'"));
		db.close();
	}

	@Test
	public void upgradeToAnyOtherVersionChangesNothing() {
		versionOne("three.db", "book_type", "bookcase", "book_content", "article", "message", "authority_message");
		SQLiteDatabase db = new KxxDBHelper(context, "three.db", null, 3).getWritableDatabase();
		assertEquals(3, db.getVersion());
		// All six tables still hold the version-1 "old text" column; only the stored version moves
		// to 3.
		assertEquals("6", text(db, "select count(*) from sqlite_master where type = 'table' and sql like '%old text%'"));
		assertEquals("1", text(db, "select count(*) from bookcase"));
		assertEquals("1", text(db, "select count(*) from book_type"));
	}

	/** Writes a version-1 database file in which each named table has an old schema and one row. */
	private void versionOne(String name, String... tables) {
		// openOrCreateDatabase does not create the databases directory, so it is made first.
		context.getDatabasePath(name).getParentFile().mkdirs();
		SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(context.getDatabasePath(name), null);
		for (String table : tables) {
			db.execSQL("create table " + table + " (id integer primary key, old text)");
			db.execSQL("insert into " + table + " (old) values (?)", new Object[] {"v1"});
		}
		// Version 1 makes the helper call its upgrade with oldVersion 1 rather than its create
		// path.
		db.setVersion(1);
		db.close();
	}

	private static String columns(SQLiteDatabase db, String table) {
		return text(db, "select group_concat(name) from pragma_table_info(?)", table);
	}

	private static String text(SQLiteDatabase db, String sql, String... args) {
		try (Cursor c = db.rawQuery(sql, args)) {
			// Aggregate queries always return one row, so moveToFirst succeeds; group_concat over
			// no rows gives null.
			c.moveToFirst();
			return c.getString(0);
		}
	}
}
