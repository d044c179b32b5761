/*
 * Builds and migrates the app's SQLite schema through SQLiteOpenHelper. A fresh database and an
 * upgrade to version 2 both run one routine that creates a seeded book_type table, a book_content
 * table and the bookcase, article, message and authority_message tables. On upgrade, each of those
 * last four tables is renamed to a temp_ copy, recreated with its new columns, refilled from the
 * columns it shares with the copy, and the copy is dropped. The two tables without a migration
 * path are created inside try blocks, so a create that fails, for example because the table
 * exists, is only logged.
 */
package com.valletro.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Arrays;
import java.util.List;

public class KxxDBHelper extends SQLiteOpenHelper {

	/**
	 * The version passed here decides whether the framework calls onCreate, when no database file
	 * exists yet, or onUpgrade, when the stored version is lower.
	 */
	public KxxDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A new database has no old tables to rename, so each table is created directly with the
		// version-2 schema.
		newVersion2UpData(db, false);//是否为升级
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Only a target of version 2 runs the migration; oldVersion is never read, and any other
		// newVersion leaves the schema as it was.
		switch (newVersion) {
		case 2:
			newVersion2UpData(db, true);
			break;

		default:
			break;
		}
		
	}
	
	/**
	 * When isUpData is true, bookcase, article, message and authority_message must already exist,
	 * because their helpers rename them first and a missing table makes the alter statement throw
	 * out of onUpgrade, unlike the two create helpers, which catch their own failures.
	 */
	private void newVersion2UpData(SQLiteDatabase db,boolean isUpData){
		createBookTypeDB(db);//储存书源类型
		upDataBookDBToVersion2(db,isUpData);//书架版本更新
		createBookContent(db);//创建书籍数据库
		upDataArticleDBToVersion2(db,isUpData);//笔记版本更新
		upDataMessageDBToVersion2(db,isUpData);//推送消息版本更新
		upDataAuthorityMessageDBToVersion2(db,isUpData);//权威专家版本更新
	}
	
	/**
	 * 权威专家版本更新
	 */
	
	private void upDataAuthorityMessageDBToVersion2(SQLiteDatabase db, boolean isUpData){
		// The old table is renamed first so the new create does not collide with the existing
		// name. Its rows are copied into the new table, and the renamed copy is then dropped,
		// leaving only the new schema under the original name.
		if(isUpData){
			String sql_rename_to_temp_table = "alter table authority_message rename to temp_authority_message";
			db.execSQL(sql_rename_to_temp_table);
			
			String sql_create_authority_message = "create table authority_message (id text , source text , goodpost text , uname text ,userphoto blod , ftime text ,cilck text , brief text)";
			db.execSQL(sql_create_authority_message);
			
			// Runs after the create and before the drop, while both tables exist; columns found
			// only in the new schema are left null for copied rows.
			copyTempRows(db, "authority_message");
			
			String drop_temp_table ="drop table if exists temp_authority_message";//删除临时数据库
			db.execSQL(drop_temp_table);
		}else{
			String sql_create_authority_message = "create table authority_message (id text , source text , goodpost text , uname text ,userphoto blod , ftime text ,cilck text , brief text)";
			db.execSQL(sql_create_authority_message);
		}
	}
	
	
	/**
	 * 更新推送数据库
	 */
	private void upDataMessageDBToVersion2(SQLiteDatabase db,boolean isUpData){
		if(isUpData){
			// This block follows the same rename, create, copy and drop order as the other tables.
			String sql_rename_to_temp_table = "alter table message rename to temp_message";
			db.execSQL(sql_rename_to_temp_table);
			
			// read_flage and message_type default to 0, so rows copied from an old table lacking
			// those columns get 0 instead of null.
			String sql_create_message_db = "create table message (id integer primary key,"
					+ "over_time text,notice text,title text ,read_flage text default 0,"
					+ "message_type text default 0 , message_id text , summary text)";
			db.execSQL(sql_create_message_db);
			
			copyTempRows(db, "message");
			
			String drop_temp_table ="drop table if exists temp_message";//删除临时数据库
			db.execSQL(drop_temp_table);
			
		}else{
			String sql_create_message_db = "create table message (id integer primary key,"
					+ "over_time text,notice text,title text ,read_flage text default 0,"
					+ "message_type text default 0 , message_id text , summary text)";
			db.execSQL(sql_create_message_db);
		}
	}
	
	
	/**
	 * 更新笔记数据库
	 */
	private void upDataArticleDBToVersion2(SQLiteDatabase db,boolean isUpData){
		if(isUpData){
			String sql_rename_to_temp_table = "alter table article rename to temp_article";
			db.execSQL(sql_rename_to_temp_table);
			
			String sql_create_article_db = "CREATE TABLE article (id INTEGER PRIMARY KEY,"
					+ "user_account TEXT, type_name text,book_id TEXT, "
					+ "book_name text,article_title text , article_id text ,"
					+ "article_content text)";
			db.execSQL(sql_create_article_db);
			
			copyTempRows(db, "article");
			
			String drop_temp_table ="drop table if exists temp_article";//删除临时数据库
			db.execSQL(drop_temp_table);
			
		}else{
			String sql_create_article_db = "CREATE TABLE article (id INTEGER PRIMARY KEY,"
					+ "user_account TEXT, type_name text,book_id TEXT, "
					+ "book_name text,article_title text , article_id text ,"
					+ "article_content text)";
			db.execSQL(sql_create_article_db);
		}
	}
	
	
	/**
	 * 书架数据库 版本2
	 */
	private void upDataBookDBToVersion2(SQLiteDatabase db, boolean isUpData){
		
		if(isUpData){
			String sql_rename_to_temp_table = "alter table bookcase rename to temp_bookcase";
			db.execSQL(sql_rename_to_temp_table);
			
			// book_flag defaults to 0, so copied rows whose old table lacked that column read as
			// 0.
			String sql_create_book_db = "create table bookcase (id integer primary key,"
										+ "user_account text, book_id text, book_name text ,"
										+ "book_pic text ,book_flag text default 0,"
										+ "read_page text , read_time text , down_load_url text , "
										+ " book_size text , book_type_id text)";
			db.execSQL(sql_create_book_db);
			
			copyTempRows(db, "bookcase");
			
			String drop_temp_table ="drop table if exists temp_bookcase";//删除临时数据库
			db.execSQL(drop_temp_table);
		}else{
			String sql_create_book_db = "create table bookcase (id integer primary key,"
										+ "user_account text, book_id text, book_name text ,"
										+ "book_pic text ,book_flag text default 0,"
										+ "read_page text , read_time text , down_load_url text , "
										+ " book_size text , book_type_id text)";
			
			db.execSQL(sql_create_book_db);
		}
	}
	
	
	/**
	 * Copies every row of temp_<table> into the new table, in the columns the two have in common.
	 */
	private void copyTempRows(SQLiteDatabase db, String table){
		// limit 0 returns no rows but the cursor still reports the column names, so the schema is
		// read without scanning any data.
		Cursor cursor = db.rawQuery("select * from " + table + " limit 0", null);
		List<String> newColumns = Arrays.asList(cursor.getColumnNames());
		cursor.close();
		cursor = db.rawQuery("select * from temp_" + table + " limit 0", null);
		String columns = "";
		// The column list keeps the temp table's order and only names present in both; for
		// example, temp columns id,title,extra against new columns id,title,summary give
		// "id,title", so the insert becomes "insert into t (id,title) select id,title from
		// temp_t".
		for (String column : cursor.getColumnNames()) {
			if (newColumns.contains(column)) {
				columns += (columns.isEmpty() ? "" : ",") + column;
			}
		}
		cursor.close();
		// With no shared column nothing is inserted, and the caller still drops the temp table, so
		// its rows do not survive.
		if (!columns.isEmpty()) {
			db.execSQL("insert into " + table + " (" + columns + ") select " + columns + " from temp_" + table);
		}
	}
	
	
	/**
	 * 书籍类型表及其初始数据
	 */
	private void createBookTypeDB(SQLiteDatabase db) {
		// Any failure in the create or the seeding is caught and printed, so onCreate and
		// onUpgrade carry on; on upgrade an existing book_type makes the create throw before any
		// insert, so the seed rows are not added a second time.
		try{
			String sql_book_type_db = "create table book_type "
					+ "(id integer primary key,"
					+ "type_name text,type_id text,type_id_1 text,type_id_2 text, type_id_3 text,type_id_4 text)";
			db.execSQL(sql_book_type_db);

			// One ContentValues is reused for every row; the first row is not followed by clear,
			// but the next row puts every key again, so no value carries over.
			ContentValues values = new ContentValues();
			values.put("type_name", "\u934f\u3129\u5134");
			values.put("type_id", "0");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "-1");
			values.put("type_id_3", "-1");
			values.put("type_id_4", "-1");
			// The second argument is the null-column hack, used only when values is empty, which
			// never happens here; insert returns -1 on failure instead of throwing, so a failed
			// row is skipped without reaching the catch.
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);

			values.put("type_name", "\u7487\ue15f\u6783");
			values.put("type_id", "1");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5900");
			values.put("type_id_3", "5909");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			values.put("type_name", "\u93c1\u677f\ue11f");
			values.put("type_id", "2");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5901");
			values.put("type_id_3", "5910");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			values.put("type_name", "\u947b\u8fab\ue1e2");
			values.put("type_id", "3");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5902");
			values.put("type_id_3", "5911");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			values.put("type_name", "\u9417\u2543\u608a");
			values.put("type_id", "4");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5903");
			values.put("type_id_3", "5912");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			values.put("type_name", "\u9356\u6827\ue11f");
			values.put("type_id", "5");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5904");
			values.put("type_id_3", "5913");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			values.put("type_name", "\u9422\u71ba\u58bf");
			values.put("type_id", "6");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5905");
			values.put("type_id_3", "5914");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			values.put("type_name", "\u9358\u55d7\u5f76");
			values.put("type_id", "7");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5906");
			values.put("type_id_3", "5915");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			values.put("type_name", "\u9366\u626e\u608a");
			values.put("type_id", "8");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5907");
			values.put("type_id_3", "5916");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			values.put("type_name", "\u93c0\u630e\u4e0d");
			values.put("type_id", "9");
			values.put("type_id_1", "-1");
			values.put("type_id_2", "5908");
			values.put("type_id_3", "5917");
			values.put("type_id_4", "-1");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
			values.clear();
			// This last row sets all four type_id_n columns to 5918, where the rows before it use
			// -1 for type_id_1 and type_id_4.
			values.put("type_id", "10");
			values.put("type_name", "\u701b\ufe3d\u7876");
			values.put("type_id_1", "5918");
			values.put("type_id_2", "5918");
			values.put("type_id_3", "5918");
			values.put("type_id_4", "5918");
			db.insert("book_type", "type_name,type_id_1,type_id_2,type_id_3,type_id_4", values);
		}catch (Error e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 书籍内容
	 */
	private void createBookContent(SQLiteDatabase db) {
		
		// book_content has no rename path, so on upgrade an existing table makes this create
		// throw, the error is logged, and the old table and its rows stay as they were.
		try{
			//使用id主键生成
			String sql_book_content_db = "create table book_content (" 
					+ "id integer primary key,"
					+ "book_self_id text,tit_name text,book_id text,book_name text," +
						"type text,type_id text,title text,aId text,parent_name text," +
						"page_size text,knowledge text ,body text ,subject_type text "+
						",subject_content text , subject_answer text ,subject_analysis text," +
						"client_id text,subject_direct text,parent_id text,answer_count text," +
						"subject_knowledge text ,subject_opation text , childSub text)";
			db.execSQL(sql_book_content_db);
		}catch (Error e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}

	
	}
	


}
