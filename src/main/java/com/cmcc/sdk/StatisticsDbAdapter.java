/*
 * Wraps one table of the shared SQLite file with insert, delete, query and update calls over seven
 * fixed columns. open() must run first: it builds a DatabaseHelper, takes a writable database and
 * creates the table if missing. Every other method uses the database field, which stays null until
 * then. The id-, name- and text-based queries move their cursor to the first row, while queryAll
 * leaves it before the first row. The caller owns each returned cursor.
 */
package com.cmcc.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

/**
 * Each adapter works on the table that its type picks. TYPE_OTHER keeps the message table.
 */
public class StatisticsDbAdapter {
	
	/**数据库操作类**/
	private static final String TAG = "MyDataBaseAdapter";

	// 定义之后数据库实例会使用的列名
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_TYPE = "type";
	public static final String COLUMN_COUNT = "count";
	public static final String COLUMN_TEXT = "text";
	public static final String COLUMN_NAME = "name";
	public static final String COLUMN_START = "start";
	public static final String COLUMN_END = "end";
	
	// 消息表格
	private static String messageTableName = "msgtable";
	
	// 事件表格
	private static String eventTableName = "evttable";

	// 定义一个变量，指向当前使用的table
	private String currentTableName = messageTableName;
	
	/**
	 * These values pick the table in the constructor and are also stored in the type column, which
	 * deleteMessages and deleteEvents filter on.
	 */
	public static final int TYPE_MESSAGE = 0;
	public static final int TYPE_EVENT = 1;
	public static final int TYPE_OTHER = 2;
	
	// 定义android环境变量
	private Context context = null;

	// 定义数据库类与SQLiteOpenHelper数据库帮助类
	private SQLiteDatabase database = null;
	private DatabaseHelper dbHelper = null;
	
	/**
	 * 构造函数
	 */
	public StatisticsDbAdapter(Context context, int type) {
		// Only stores the context; no database work happens until open().
		this.context = context;
		if (type == TYPE_MESSAGE)
		{
			currentTableName = messageTableName;
		}
		else if (type == TYPE_EVENT)
		{
			currentTableName = eventTableName;
		}
	}
	
	/**
	 * 判断Table是否存在
	 */
	public boolean tableExists()
	 {
	         // Counts sqlite_master rows of type table with the current name. Any exception,
	         // including the null database before open(), is swallowed and reads as false.
	         int count=0;
	         try {
	        	 String sql = "select count(*) as c from Sqlite_master  where type ='table' and name ='" 
	        			 + currentTableName + "' ";
	             Cursor cursor = database.rawQuery(sql, null);
	             if(cursor.moveToNext()){
	                 count = cursor.getInt(0);
	             }
	             cursor.close();
	         } catch (Exception e)
	         {
	         }
	         // For example, a count of 1 gives true and 0 gives false.
	         return (count > 0) ? true :false;
	     }
	
	/**
	 * 创建表格
	 */
	public void createTable()
	{
		// If tableExists wrongly reports false, the IF NOT EXISTS clause still leaves an existing
		// table untouched.
		if(!tableExists())
        {
			StringBuilder sb = new StringBuilder();
			// _id declared INTEGER PRIMARY KEY becomes the rowid alias, so SQLite assigns it on
			// insert.
			sb.append("CREATE TABLE IF NOT EXISTS ").append(currentTableName)
					.append(" (").append(COLUMN_ID)
					.append(" INTEGER PRIMARY KEY,").append(COLUMN_TYPE)
					.append(" INTERGER,").append(COLUMN_COUNT)
					.append(" INTERGER,").append(COLUMN_TEXT)
					.append(" TEXT,").append(COLUMN_NAME)
					.append(" TEXT,").append(COLUMN_START)
					.append(" TEXT,").append(COLUMN_END).append(" TEXT)");
			database.execSQL(sb.toString());
        }
	}
	
	/**
	 * 打开数据库
	 */
	public void open() {
		// Builds a fresh helper on each call, then creates this adapter's table, since the
		// helper's onCreate adds none.
		dbHelper = new DatabaseHelper(context);
		database = dbHelper.getWritableDatabase();
		createTable();
	}
	
	/**
	 * 关闭数据库
	 */
	public void close() {
		// dbHelper is null until open() has run, so close() must follow open().
		dbHelper.close();
	}
	
	/** 
	 * 插入内容 
	 * */
	public long insert(int type, String text, String name, String start, String end, int count) {
		ContentValues newValues = new ContentValues();
		newValues.put(COLUMN_TYPE, type);
		newValues.put(COLUMN_COUNT, count);
		newValues.put(COLUMN_TEXT, text);
		newValues.put(COLUMN_NAME, name);
		newValues.put(COLUMN_START, start);
		newValues.put(COLUMN_END, end);
		// Returns the new _id, or -1 if SQLite rejects the row. COLUMN_ID is the null-column
		// argument, but all six data columns are always set here.
		return database.insert(currentTableName, COLUMN_ID, newValues);
	}

	/** 
	 * 根据主键ID来删除 
	 * 
	 * @param rowIndex
	 * @return true for deleted
	 * */
	public boolean deleteById(long rowIndex) {
		// rowIndex is a long, so concatenation yields a clause such as _id=42; true only when at
		// least one row was removed.
		int delCount = database.delete(currentTableName, COLUMN_ID + "=" + rowIndex, null);
		if (delCount > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean deleteMessages() {
		// Filters on the type column within the current table, e.g. type=0; rows of other types
		// stay.
		int delCount = database.delete(currentTableName, COLUMN_TYPE + "=" + TYPE_MESSAGE, null);
		if (delCount > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	public boolean deleteEvents() {
		// Same as deleteMessages but with type=1.
		int delCount = database.delete(currentTableName, COLUMN_TYPE + "=" + TYPE_EVENT, null);
		if (delCount > 0) {
			return true;
		} else {
			return false;
		}
	}
	
	/** 
	 * 查询所有 
	 * @return Cursor
	 * */
	public Cursor queryAll() {
		// No selection or ordering, so every row comes back in whatever order SQLite yields; the
		// caller must step and close the cursor.
		return database.query(currentTableName, new String[] { COLUMN_ID, COLUMN_TYPE, COLUMN_COUNT, COLUMN_TEXT, COLUMN_NAME, COLUMN_START, COLUMN_END },
				null, null, null, null, null);
	}
	
	/** 
	 * 查询指定数据 
	 * @param id
	 * @return Cursor
	 * */
	public Cursor queryById(long id) {
		Cursor mCursor = null;
		// The _id match returns at most one row. If none matches, moveToFirst leaves an empty
		// cursor, so the caller must check its count.
		mCursor = database.query(true, currentTableName, new String[] { COLUMN_ID, COLUMN_TYPE, COLUMN_COUNT, COLUMN_TEXT, COLUMN_NAME, COLUMN_START, COLUMN_END },
				COLUMN_ID + "=" + id, null, null, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/** 
	 * 查询指定数据 
	 * @param name
	 * @return Cursor
	 * */
	public Cursor queryByName(String name) {
		Cursor mCursor = null;
		// name is bound as a ? argument, so no quoting is needed; several rows may match and the
		// cursor starts on the first.
		String where = COLUMN_NAME + "=?";
		String[] params = new String[] { name };
		mCursor = database.query(currentTableName, new String[] { COLUMN_ID, COLUMN_TYPE,
				COLUMN_COUNT, COLUMN_TEXT, COLUMN_NAME, COLUMN_START, COLUMN_END }, where,
				params, null, null, null
				);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}
	
	/** 
	 * 查询指定数据 
	 * @param text
	 * @return Cursor
	 * */
	public Cursor queryByText(String text) {
		Cursor mCursor = null;
		// Same binding as queryByName but against the text column.
		String where = COLUMN_TEXT + "=?";
		String[] params = new String[] { text };
		mCursor = database.query(currentTableName, new String[] { COLUMN_ID, COLUMN_TYPE,
				COLUMN_COUNT, COLUMN_TEXT, COLUMN_NAME, COLUMN_START, COLUMN_END }, where,
				params, null, null, null);
		if (mCursor != null) {
			mCursor.moveToFirst();
		}
		return mCursor;
	}

	/** 
	 * 更新指定的内容 
	 * @param rowIndex
	 * @return true for updated
	 * 
	 * */
	public boolean update(long rowIndex, 
			int type, 
			String text,
			String name, 
			String start,
			String end, 
			int count) {
		// Overwrites all six data columns of the row, so a caller changing one field must pass the
		// others unchanged.
		ContentValues updateValues = new ContentValues();
		updateValues.put(COLUMN_TYPE, type);
		updateValues.put(COLUMN_TEXT, text);
		updateValues.put(COLUMN_COUNT, count);
		updateValues.put(COLUMN_TEXT, text);
		updateValues.put(COLUMN_NAME, name);
		updateValues.put(COLUMN_START, start);
		updateValues.put(COLUMN_END, end);
		int updatedCount = database.update(currentTableName, updateValues, COLUMN_ID
				+ "=" + rowIndex, null);
		// True when rowIndex matched a row, e.g. an existing _id gives 1 and true, and an unknown
		// one gives 0 and false.
		if (updatedCount > 0){
			return true;
		}
		else{
			return false;
		}
	}

}
