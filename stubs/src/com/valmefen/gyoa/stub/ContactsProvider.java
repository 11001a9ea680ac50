/*
 * Queries read the table or view named by the URI's first path segment, while update and delete
 * act on the row whose id ends the URI.
 */
package com.valmefen.gyoa.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the phone's contacts database (content://com.android.contacts), which belongs to
 * the device: raw_contacts, data and contacts, with only what ContactManager2 asks of them, kept
 * in an in-memory SQLite database. Each raw contact is its own contact; a data row's display_name
 * is its raw contact's name row.
 */
public class ContactsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.android.contacts";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("create table raw_contacts (_id integer primary key autoincrement, contact_id integer)");
		db.execSQL("create table data_rows (_id integer primary key autoincrement, raw_contact_id integer, mimetype text, data1 text, data2 integer)");
		db.execSQL("create view data as select d.*, r.contact_id, (select n.data1 from data_rows n where n.raw_contact_id = d.raw_contact_id"
				+ " and n.mimetype = 'vnd.android.cursor.item/name' order by n._id limit 1) as display_name from data_rows d join raw_contacts r on r._id = d.raw_contact_id");
		return true;
	}

	private static String table(Uri uri) {
		return uri.getPathSegments().get(0);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		if (table(uri).equals("raw_contacts")) {
			long id = db.insert("raw_contacts", "contact_id", new ContentValues());
			ContentValues contact = new ContentValues();
			contact.put("contact_id", id);
			db.update("raw_contacts", contact, "_id=?", new String[] { String.valueOf(id) });
			return ContentUris.withAppendedId(uri, id);
		}
		return ContentUris.withAppendedId(uri, db.insert("data_rows", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update("data_rows", values, "_id=?", new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		String id = uri.getLastPathSegment();
		if (table(uri).equals("data")) return db.delete("data_rows", "_id=?", new String[] { id });
		db.delete("data_rows", "raw_contact_id in (select _id from raw_contacts where contact_id=?)", new String[] { id });
		return db.delete("raw_contacts", "contact_id=?", new String[] { id });
	}

	@Override
	public String getType(Uri uri) {
		// Gives null for every URI, where Android's contacts provider returns a MIME type.
		return null;
	}
}
