/*
 * Keeps the app's local SQLite data in four tables, account, album, templates and config, which
 * onCreate makes the first time the database is opened. initTemplatesIntoDB seeds five built-in
 * templates and one config row, each only when its presence check finds nothing. The album and
 * template methods insert, update, look up and delete rows by name or usertempletid. The account
 * methods copy fields in both directions between the Account singleton and the account row keyed
 * by accountid. The config table is used as a single row that holds the script version, read and
 * rewritten through the "_id > -1" filter, which matches every row.
 */
package com.example.testpic;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "userdata.db";

	/**
	 * Schema version passed to SQLiteOpenHelper; raising it makes the framework call onUpgrade on
	 * existing databases instead of onCreate.
	 */
	private static final int version = 1;

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Every column is NOT NULL, so an insert that leaves a column out or puts null fails;
		// SQLiteDatabase.insert then logs and returns -1, and no caller here checks that result.
		String sql = "create table if not exists account" + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "nickname TEXT NOT NULL,"
				+ "phone TEXT NOT NULL," + "email TEXT NOT NULL," + "gender INTEGER NOT NULL,"
				+ "dist TEXT NOT NULL," + "accountid TEXT NOT NULL," + "loginType INTEGER NOT NULL,"
				+ "point INTEGER NOT NULL" + ");";
		db.execSQL(sql);

		// accountid ties an album to an account; persistAlbum fills it from the Account singleton
		// rather than from the Album object.
		sql = "create table if not exists album" + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "title TEXT NOT NULL,"
				+ "templatename TEXT NOT NULL," + "usertempletid TEXT NOT NULL,"
				+ "createtime TEXT NOT NULL," + "url TEXT NOT NULL," + "img TEXT NOT NULL,"
				+ "accountid TEXT NOT NULL" + ");";
		db.execSQL(sql);

		// downloaded holds a boolean as 1 or 0, and getTemplateItems turns any value above 0 back
		// into true.
		sql = "create table if not exists templates" + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "title TEXT NOT NULL,"
				+ "name TEXT NOT NULL," + "url TEXT NOT NULL," + "img TEXT NOT NULL,"
				+ "version TEXT NOT NULL," + "downloaded INTEGER NOT NULL,"
				+ "previewURL TEXT NOT NULL" + ");";
		db.execSQL(sql);

		// Meant to hold one row: getScriptVersion reads only the first row, and
		// updateScriptVersion rewrites all of them.
		sql = "create table if not exists config" + "("
				+ "_id INTEGER PRIMARY KEY AUTOINCREMENT," + "scriptversion TEXT NOT NULL" + ");";
		db.execSQL(sql);
	}

	/**
	 * Safe to call on every start, because each template is inserted only when hasTemplateInDB
	 * finds no row with that name; a second call adds nothing.
	 */
	public void initTemplatesIntoDB() {
		if (!hasTemplateInDB("xinnianhao")) {
			System.out.println("add template xinnianhao to db");
			TemplateListItem item = new TemplateListItem();
			item.name = "xinnianhao";
			item.title = "新年好";
			item.url = "";
			item.img = "";
			// Each seeded template gets version "1.2.0" and downloaded = true, so getTemplateItems
			// reports it as already downloaded.
			item.version = "1.2.0";
			item.downloaded = true;
			item.previewURL = "http://preview.example/";
			persistTemplate(item);
		}
		if (!hasTemplateInDB("yiluyouni")) {
			System.out.println("add template yiluyouni to db");
			TemplateListItem item = new TemplateListItem();
			item.name = "yiluyouni";
			item.title = "爱情宣言";
			item.url = "";
			item.img = "";
			item.version = "1.2.0";
			item.downloaded = true;
			item.previewURL = "http://preview.example/";
			persistTemplate(item);
		}
		if (!hasTemplateInDB("baobeiqunaer")) {
			System.out.println("add template baobeiqunaer to db");
			TemplateListItem item = new TemplateListItem();
			item.name = "baobeiqunaer";
			item.title = "宝贝去哪儿";
			item.url = "";
			item.img = "";
			item.version = "1.2.0";
			item.downloaded = true;
			item.previewURL = "http://preview.example/";
			persistTemplate(item);
		}
		if (!hasTemplateInDB("happynewyear")) {
			System.out.println("add template happynewyear to db");
			TemplateListItem item = new TemplateListItem();
			item.name = "happynewyear";
			item.title = "新年快乐";
			item.url = "";
			item.img = "";
			item.version = "1.2.0";
			item.downloaded = true;
			item.previewURL = "http://preview.example/";
			persistTemplate(item);
		}
		if (!hasTemplateInDB("yangniandaji")) {
			System.out.println("add template yangniandaji to db");
			TemplateListItem item = new TemplateListItem();
			item.name = "yangniandaji";
			item.title = "新年大吉";
			item.url = "";
			item.img = "";
			item.version = "1.2.0";
			item.downloaded = true;
			item.previewURL = "http://preview.example/";
			persistTemplate(item);
		}

		// Seeds scriptversion "1.2" only when config is empty; after that, getScriptVersion's
		// "1.0" fallback no longer applies.
		if (!hasConfigInDB("config")) {
			ContentValues cv = new ContentValues();
			cv.put("scriptversion", "1.2");
			getReadableDatabase().insert("config", null, cv);
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	/**
	 * A null id from Account.getInstance() breaks the NOT NULL rule on accountid, so the insert
	 * fails and no row is written.
	 */
	public void persistAlbum(Album album) {
		ContentValues cv = new ContentValues();
		cv.put("usertempletid", album.usertempletid);
		cv.put("accountid", Account.getInstance().getId());
		cv.put("templatename", album.templatename);

		cv.put("createtime", album.createtime);
		cv.put("title", album.title);
		cv.put("url", album.url);
		cv.put("img", album.img);
		getReadableDatabase().insert("album", null, cv);
	}

	/**
	 * No duplicate check is made here, so calling it twice with one name leaves two rows;
	 * initTemplatesIntoDB guards with hasTemplateInDB first.
	 */
	public void persistTemplate(TemplateListItem item) {
		ContentValues cv = new ContentValues();
		cv.put("version", item.version);
		cv.put("downloaded", item.downloaded);
		cv.put("name", item.name);

		cv.put("title", item.title);
		cv.put("url", item.url);
		cv.put("img", item.img);
		cv.put("previewURL", item.previewURL);
		getReadableDatabase().insert("templates", null, cv);
	}

	/**
	 * Matches rows by name and rewrites every column of each match. A name with no row updates
	 * nothing and inserts nothing.
	 */
	public void updateTemplate(TemplateListItem item) {
		ContentValues cv = new ContentValues();
		cv.put("version", item.version);
		cv.put("downloaded", item.downloaded);
		cv.put("name", item.name);

		cv.put("title", item.title);
		cv.put("url", item.url);
		cv.put("img", item.img);
		cv.put("previewURL", item.previewURL);
		getReadableDatabase().update("templates", cv, "name = ?", new String[] { item.name });
	}

	public void updateScriptVersion(String v) {
		ContentValues cv = new ContentValues();
		cv.put("scriptversion", v);
		// The "_id > -1" filter matches every row, so each config row gets the new version string.
		getReadableDatabase().update("config", cv, "_id > ?", new String[] { "-1" });
	}

	public String getScriptVersion() {
		Cursor cursor = getReadableDatabase().rawQuery("select * from config where _id > ?",
				new String[] { "-1" });
		// Only the first row is read; an empty config table yields "1.0".
		if (cursor.moveToFirst()) {
			String scriptversion = cursor.getString(cursor.getColumnIndex("scriptversion"));
			cursor.close();
			return scriptversion;
		} else {
			cursor.close();
			return "1.0";
		}
	}

	/**
	 * Returns every template row as a new item, or an empty list when the table is empty; with no
	 * ORDER BY, the order of rows is whatever SQLite returns.
	 */
	public ArrayList<TemplateListItem> getTemplateItems() {
		ArrayList<TemplateListItem> templateList = new ArrayList<TemplateListItem>();
		Cursor cursor = getReadableDatabase().rawQuery("select * from templates where _id > ?",
				new String[] { "-1" });

		int count = 0;
		while (cursor.moveToNext()) {
			count++;
			TemplateListItem item = new TemplateListItem();
			item.name = cursor.getString(cursor.getColumnIndex("name"));
			item.downloaded = cursor.getInt(cursor.getColumnIndex("downloaded")) > 0 ? true : false;
			item.version = cursor.getString(cursor.getColumnIndex("version"));

			item.title = cursor.getString(cursor.getColumnIndex("title"));
			item.url = cursor.getString(cursor.getColumnIndex("url"));
			item.img = cursor.getString(cursor.getColumnIndex("img"));
			item.previewURL = cursor.getString(cursor.getColumnIndex("previewURL"));
			templateList.add(item);
		}
		cursor.close();
		System.out.println("find " + count + "items in local db");
		return templateList;
	}

	/**
	 * True when at least one template row has exactly this name.
	 */
	public boolean hasTemplateInDB(String templatename) {
		Cursor cursor = getReadableDatabase().rawQuery("select * from templates where name=?",
				new String[] { templatename });
		boolean has = cursor.moveToFirst();
		cursor.close();
		return has;
	}

	/**
	 * True when the config table holds any row at all.
	 */
	public boolean hasConfigInDB(String templatename) {
		Cursor cursor = getReadableDatabase().rawQuery("select * from config  where _id > ?",
				new String[] { "-1" });
		boolean has = cursor.moveToFirst();
		cursor.close();
		return has;
	}

	/**
	 * True when at least one album row has this usertempletid.
	 */
	public boolean hasAlbumInDB(String usertempletid) {
		Cursor cursor = getReadableDatabase().rawQuery(
				"select * from album where usertempletid=?", new String[] { usertempletid });
		boolean has = cursor.moveToFirst();
		cursor.close();
		return has;
	}

	public boolean getAlbumsByAccountId(String aid) {
		int count = 0;
		return count > 0;
	}

	public void deleteAlbum(String usertempletid) {
		// Deletes every album row with this usertempletid, which may be several since the column
		// is not unique.
		getReadableDatabase().delete("album", "usertempletid = ?", new String[] { usertempletid });
	}

	/**
	 * Copies the singleton's profile into the existing row for aid. A null aid returns at once,
	 * and an aid with no row updates nothing; no new row is created.
	 */
	public void updateAccount(String aid, boolean logout) {
		if (aid == null) {
			System.out.println("aid is null");
			return;
		}
		ContentValues cv = new ContentValues();
		String name = "error name";
		// Each fallback text is kept only when the UTF-8 decode throws
		// UnsupportedEncodingException.
		try {
			name = new String(Account.getInstance().getNickName().getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		String dist = "error dist";
		try {
			dist = new String(Account.getInstance().getDistinct().getBytes(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		cv.put("nickname", name);
		cv.put("gender", Account.getInstance().getGender());
		cv.put("dist", dist);
		cv.put("phone", Account.getInstance().getPhone());
		cv.put("email", Account.getInstance().getEmail());
		cv.put("point", Account.getInstance().getPoint());
		// A logout stores LOGIN_TYPE_UNLOGIN, so loginIfCanLogin passes this row over on the next
		// start.
		if (logout) {
			cv.put("loginType", Account.LOGIN_TYPE_UNLOGIN);
		} else {
			cv.put("loginType", Account.getInstance().getLoginType());
		}

		getReadableDatabase().update("account", cv, "accountid = ?", new String[] { aid });
	}

	/**
	 * Returns true when a row for aid already existed and was updated through updateAccount, and
	 * false when a new row was inserted from the singleton's fields.
	 */
	public boolean addAccountOrUpdateByAccountId(String aid) {
		boolean ret = false;
		Cursor cursor = getReadableDatabase().rawQuery("select * from account where accountid=?",
				new String[] { aid });
		// find a exist account in db
		if (cursor.moveToFirst()) {
			ret = true;
			// will update
			updateAccount(aid, false);
		} else {
			Log.e("====> addAccountOrUpdateByAccountId", "add new account to db:" + aid);
			ContentValues cv = new ContentValues();

			cv.put("nickname", Account.getInstance().getNickName());
			cv.put("gender", Account.getInstance().getGender());
			cv.put("point", Account.getInstance().getPoint());

			cv.put("dist", Account.getInstance().getDistinct());
			cv.put("phone", Account.getInstance().getPhone());
			cv.put("email", Account.getInstance().getEmail());
			cv.put("accountid", aid);

			cv.put("loginType", Account.getInstance().getLoginType());
			getReadableDatabase().insert("account", null, cv);
		}
		cursor.close();
		return ret;
	}

	/**
	 * On a hit, loads the profile fields from the row into the singleton, but not its id or
	 * loginType, and returns true. On a miss, inserts the singleton's current fields under aid and
	 * returns false.
	 */
	public boolean getAccountDataByAccountId(String aid) {
		boolean ret;
		Cursor cursor = getReadableDatabase().rawQuery("select * from account where accountid=?",
				new String[] { aid });
		if (cursor.moveToFirst()) {
			ret = true;

			String name = "failed get name";
			try {
				name = new String(cursor.getString(cursor.getColumnIndex("nickname")).getBytes(),
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			int gender = cursor.getInt(cursor.getColumnIndex("gender"));
			int point = cursor.getInt(cursor.getColumnIndex("point"));
			String dist = "failed get dist";
			try {
				dist = new String(cursor.getString(cursor.getColumnIndex("dist")).getBytes(),
						"UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			String phone = cursor.getString(cursor.getColumnIndex("phone"));
			String email = cursor.getString(cursor.getColumnIndex("email"));

			Account.getInstance().setNickName(name);
			Account.getInstance().setGender(gender);
			Account.getInstance().setDistinct(dist);

			Account.getInstance().setPhone(phone);
			Account.getInstance().setEmail(email);
			Account.getInstance().setPoint(point);
		} else {
			ret = false;
			Log.e("====> getAccountDataByAccountId", "add new account to db:" + aid);
			ContentValues cv = new ContentValues();

			cv.put("nickname", Account.getInstance().getNickName());
			cv.put("gender", Account.getInstance().getGender());
			cv.put("point", Account.getInstance().getPoint());

			cv.put("dist", Account.getInstance().getDistinct());
			cv.put("phone", Account.getInstance().getPhone());
			cv.put("email", Account.getInstance().getEmail());
			cv.put("accountid", aid);

			cv.put("loginType", Account.getInstance().getLoginType());
			getReadableDatabase().insert("account", null, cv);
		}
		cursor.close();
		return ret;
	}

	/**
	 * Restores the first account row whose loginType is nonzero (id, login type and profile into
	 * Account) and returns true; no such row returns false.
	 */
	public boolean loginIfCanLogin(Context context) {
		boolean ret = false;
		Cursor cursor = getReadableDatabase().rawQuery("select * from account where _id>?",
				new String[] { "-1" });
		// The !ret check stops the loop after the first row that passes, so only one account is
		// restored even when several are logged in.
		while (!ret && cursor.moveToNext()) {
			int loginType = cursor.getInt(cursor.getColumnIndex("loginType"));
			Log.e("===> loginIfCanLogin", "loginType=" + loginType);
			if (loginType != Account.LOGIN_TYPE_UNLOGIN) {
				String name = "failed get name";
				try {
					name = new String(cursor.getString(cursor.getColumnIndex("nickname")).getBytes(),
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				int gender = cursor.getInt(cursor.getColumnIndex("gender"));
				String dist = "failed get dist";
				try {
					dist = new String(cursor.getString(cursor.getColumnIndex("dist")).getBytes(),
							"UTF-8");
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}

				// The id field is set directly; the row's accountid becomes the singleton's
				// identity for later calls such as persistAlbum.
				Account.getInstance().id = cursor.getString(cursor.getColumnIndex("accountid"));
				Account.getInstance().setLoginType(loginType);

				String phone = cursor.getString(cursor.getColumnIndex("phone"));
				String email = cursor.getString(cursor.getColumnIndex("email"));

				Account.getInstance().setNickName(name);
				Account.getInstance().setGender(gender);
				Account.getInstance().setDistinct(dist);

				Account.getInstance().setPhone(phone);
				Account.getInstance().setEmail(email);
				Account.getInstance().setPoint(cursor.getInt(cursor.getColumnIndex("point")));
				// The avatar URL is cleared because the table has no column to restore it from.
				Account.getInstance().avatarURLStr = null;

				ret = true;

			}
		}
		cursor.close();

		return ret;
	}
}
