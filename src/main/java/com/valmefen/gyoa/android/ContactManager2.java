/*
 * Reads and writes entries of the Android contacts provider through a ContentResolver, mapping one
 * Contact's name, five phone fields and email onto rows of the provider's data table, each tagged
 * by a mimetype and a data2 type code. Adding reuses a raw contact that already carries the same
 * name or inserts an empty one, bulk-inserts the data rows, then looks up the owning contact id.
 * Reading queries data rows sorted by contact and raw contact so that consecutive rows fold into
 * one Contact. Updating loads the rows of one raw contact, edits or deletes changed rows in place
 * and bulk-inserts missing ones. Every method uses the resolver that the constructor sets.
 */
package com.valmefen.gyoa.android;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valmefen.gyoa.entity.Contact;

import java.util.ArrayList;

public class ContactManager2 extends LocalContacts
{
	private static final String RAW_CONTACTS_URI = "content://com.android.contacts/raw_contacts";
	private static final String DATA_URI = "content://com.android.contacts/data";
	private static final String CONTACTS_URI = "content://com.android.contacts/contacts";
	private static final String NAME_MINE_TYPE = "vnd.android.cursor.item/name";
	private static final String PHONE_MINE_TYPE = "vnd.android.cursor.item/phone_v2";
	private static final String EMAIL_MINE_TYPE = "vnd.android.cursor.item/email_v2";
	private static final String ORG_MINE_TYPE = "vnd.android.cursor.item/organization";
	/**
	 * Codes stored in and matched against the data2 column; they follow the provider's phone type
	 * numbering (home 1, mobile 2, work 3, work fax 4, other 7).
	 */
	private static final int PHONE_TYPE_HOME = 1;
	private static final int PHONE_TYPE_MOBILE = 2;
	private static final int PHONE_TYPE_WORK = 3;
	private static final int PHONE_TYPE_FAX_WORK = 4;
	private static final int PHONE_TYPE_OTHER = 7;
	public ContactManager2(Context context)
	{
		this.context = context;
		resolver = context.getContentResolver();
	}
	public int addContact(Contact contact)
	{
		// getRawContactId returns -1 when no name row matches, so a new raw contact is created; on
		// a match, the new data rows are appended to the existing raw contact instead.
		int raw_contactId = getRawContactId(contact.Name);
		if (raw_contactId <= 0)
		{
			ContentValues values = new ContentValues();
			// Inserting empty values creates a raw contact with no data; parseId takes the
			// trailing numeric segment of the returned URI, so a URI ending in /57 yields 57.
			Uri rawContactUri = resolver.insert(Uri.parse(RAW_CONTACTS_URI), values);
			raw_contactId = (int) ContentUris.parseId(rawContactUri);
			Log.d("QN", "create raw_contactId:" + raw_contactId);
		}
		else
			Log.d("QN", "use raw_contactId:" + raw_contactId);
		//插入data表
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		// The name row is added unconditionally; each later row is added only when its field is
		// non-empty, and since length() is called on each field, every field must already hold a
		// string.
		ContentValues vals;
		vals = new ContentValues();
		vals.put("raw_contact_id", raw_contactId);
		vals.put("mimetype", NAME_MINE_TYPE);
		vals.put("data1", contact.Name);
		valuesList.add(vals);
		
		if (contact.Mobile.length() > 0)
		{
			vals = new ContentValues();
			vals.put("raw_contact_id", raw_contactId);
			vals.put("mimetype", PHONE_MINE_TYPE);
			vals.put("data1", contact.Mobile);
			// data2 carries the phone type; readContactInfo and getContactList map these same
			// codes back to the same fields, so both sides must stay in step.
			vals.put("data2", PHONE_TYPE_MOBILE);
			valuesList.add(vals);
		}
		if (contact.HomePhone.length() > 0)
		{
			ContentValues values = new ContentValues();
			values.put("raw_contact_id", raw_contactId);
			values.put("mimetype", PHONE_MINE_TYPE);
			values.put("data1", contact.HomePhone);
			values.put("data2", PHONE_TYPE_HOME);
			valuesList.add(values);
		}
		if (contact.OfficePhone.length() > 0)
		{
			ContentValues values = new ContentValues();
			values.put("raw_contact_id", raw_contactId);
			values.put("mimetype", PHONE_MINE_TYPE);
			values.put("data1", contact.OfficePhone);
			values.put("data2", PHONE_TYPE_WORK);
			valuesList.add(values);
		}
		if (contact.Fax.length() > 0)
		{
			ContentValues values = new ContentValues();
			values.put("raw_contact_id", raw_contactId);
			values.put("mimetype", PHONE_MINE_TYPE);
			values.put("data1", contact.Fax);
			values.put("data2", PHONE_TYPE_FAX_WORK);
			valuesList.add(values);
		}
		if (contact.MobilePFU.length() > 0)
		{
			ContentValues values = new ContentValues();
			values.put("raw_contact_id", raw_contactId);
			values.put("mimetype", PHONE_MINE_TYPE);
			values.put("data1", contact.MobilePFU);
			values.put("data2", PHONE_TYPE_OTHER);
			valuesList.add(values);
		}
		if (contact.Email.length() > 0)
		{
			ContentValues values = new ContentValues();
			values.put("raw_contact_id", raw_contactId);
			values.put("mimetype", EMAIL_MINE_TYPE);
			values.put("data1", contact.Email);
			// Email rows store code 2 in data2, the code that readContactInfo prefers and that
			// updateContact's findData looks up for the email row.
			values.put("data2", PHONE_TYPE_MOBILE);
			valuesList.add(values);
		}
		ContentValues[] valsList = new ContentValues[valuesList.size()];
		valuesList.toArray(valsList);
		// One bulkInsert writes all rows; the name row means the array is never empty.
		resolver.bulkInsert(Uri.parse(DATA_URI), valsList);
		// The provider assigns contact_id to the raw contact, so it is read back here; if the
		// lookup finds no row, -1 is stored in PeopleId and returned.
		contact.PeopleId = getContactId(raw_contactId);
		Log.d("QN", "create peopleId:" + contact.PeopleId);
		return contact.PeopleId;
	}
	
	//根据raw_contactId取contactId
	private int getContactId(int rawContactId)
	{
		int contactId = -1;
		Cursor cursor = null;
		try
		{
			// Looks up the raw contact by its _id, with the id concatenated into the selection
			// rather than bound as an argument.
			cursor = resolver.query(Uri.parse(RAW_CONTACTS_URI), new String[] {"contact_id"}, "_id="+rawContactId, null, null);
			if ((cursor != null) && cursor.moveToFirst())
				contactId = cursor.getInt(0);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return contactId;
	}
	//根据用户名取用户rawContactId
	private int getRawContactId(String name)
	{
		int rawContactId = -1;
		Cursor cursor = null;
		try
		{
			// Matches exact name rows; ordering by raw_contact_id makes the lowest id win when
			// several raw contacts share the name.
			cursor = resolver.query(Uri.parse(DATA_URI), new String[] {"raw_contact_id"}, "data1=? and mimetype=?", new String[] {name, NAME_MINE_TYPE}, "raw_contact_id");
			if ((cursor != null) && cursor.moveToFirst())
				rawContactId = cursor.getInt(0);
		}
		finally
		{
			if (cursor != null)
				cursor.close();
		}
		return rawContactId;
	}
	public boolean deleContact(int peopleId)
	{
		// Deletes the aggregate contact addressed by appending the id to the contacts URI; true
		// when the provider reports at least one deleted row.
		int rowsDeleted = resolver.delete(Uri.parse(CONTACTS_URI+"/"+peopleId), null, null);
		return (rowsDeleted > 0);
	}
	//模糊查找
	public ArrayList<Contact> findContact(String name, boolean mini)
	{
		return null;
	}
	public Contact getContact(int contactId)
	{
		Contact contact = null;
		// Only name, phone and email rows are fetched, from every raw contact of this contact, and
		// all are merged into one Contact, later rows overwriting earlier ones of the same kind;
		// null is returned when no row matches.
		Cursor cursor = resolver.query(Uri.parse(DATA_URI), 
			new String[] {"contact_id", "data1", "mimetype", "data2", "raw_contact_id"}, 
			"contact_id=? and mimetype in (?,?,?)",
			new String[] {String.valueOf(contactId), NAME_MINE_TYPE, PHONE_MINE_TYPE, EMAIL_MINE_TYPE}, 
			"raw_contact_id");
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				if (contact == null)
				{
					contact = new Contact();
					contact.PeopleId = contactId;
				}
				readContactInfo(cursor, contact);
			}
			cursor.close();
		}
		return contact;
	}
	private void readContactInfo(Cursor cursor, Contact contact)
	{
		// Indexes 1 to 3 rely on the projection order shared by both getContact overloads: data1,
		// mimetype, data2; phone rows with a code outside the five known ones are ignored.
		int type = cursor.getInt(3);
		String type_str = cursor.getString(2);
		String data = cursor.getString(1);
		if (type_str.equals(NAME_MINE_TYPE))
			contact.Name = data;
		else if (type_str.equals(PHONE_MINE_TYPE))
		{
			if (type == PHONE_TYPE_MOBILE)
				contact.Mobile = data;
			else if (type == PHONE_TYPE_WORK)
				contact.OfficePhone = data;
			else if (type == PHONE_TYPE_HOME)
				contact.HomePhone = data;
			else if (type == PHONE_TYPE_FAX_WORK)
				contact.Fax = data;
			else if (type == PHONE_TYPE_OTHER)
				contact.MobilePFU = data;
		}
		else if (type_str.equals(EMAIL_MINE_TYPE))
		{
			// A row typed 2 always wins, while any other email fills the field only while it is
			// empty: rows typed 1 then 2 yield the second value, rows typed 2 then 1 keep the
			// first.
			if (type == PHONE_TYPE_MOBILE)
				contact.Email = data;
			else if (contact.Email.length() <= 0)
				contact.Email = data;
		}
	}
	public Contact getContact(String name)
	{
		Contact contact = null;
		// Matches on display_name and sorts by contact_id, so when several contacts share the name
		// only the one with the lowest contact_id is read; the loop breaks at the first row of a
		// different contact.
		Cursor cursor = resolver.query(Uri.parse(DATA_URI), 
			new String[] {"contact_id", "data1", "mimetype", "data2", "raw_contact_id"}, 
			"display_name=? and mimetype in (?,?,?)",
			new String[] {name, NAME_MINE_TYPE, PHONE_MINE_TYPE, EMAIL_MINE_TYPE}, 
			"contact_id,raw_contact_id");
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				if (contact == null)
				{
					contact = new Contact();
					contact.PeopleId = cursor.getInt(0);
				}
				else if (contact.PeopleId != cursor.getInt(0))
					break;
				readContactInfo(cursor, contact);
			}
			cursor.close();
		}
		return contact;
	}
	public boolean existName(String name)
	{
		// Any data row with this display_name counts, whatever its mimetype.
		boolean ret = false;
		Cursor cursor = resolver.query(Uri.parse(DATA_URI), 
			new String[] {"contact_id"}, 
			"display_name=?",
			new String[] {name}, 
			null);
		if (cursor != null)
		{
			if (cursor.getCount() > 0)
				ret = true;
			cursor.close();
		}
		return ret;
	}
	public int getContactId(String name)
	{
		int contactId = -1;
		// Returns the contact_id of the first matching name row, the lowest when several contacts
		// share the name, or -1 when none matches.
		Cursor cursor = resolver.query(Uri.parse(DATA_URI), 
			new String[] {"contact_id"}, 
			"data1=? and mimetype=?",
			new String[] {name, NAME_MINE_TYPE}, 
			"contact_id");
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				contactId = cursor.getInt(0);
				break;
			}
			cursor.close();
		}
		return contactId;
	}
	public ArrayList<Contact> getContactList()
	{
		Log.d("QN", "Begin Load Contasts");
		ArrayList<Contact> contacts = new ArrayList<Contact>();
		Contact contact = null;
		Cursor cursor;
		System.out.println("###getContactList2");
		// Every phone and email row on the device is read in one query and grouped by contact_id;
		// the contact's name comes from the display_name column of its first row, since name rows
		// are not queried.
		cursor = resolver.query(Uri.parse(DATA_URI), 
			new String[] {"contact_id", "data1", "mimetype", "data2", "raw_contact_id", "display_name"}, 
			"mimetype in (?,?)",
			new String[] {PHONE_MINE_TYPE, EMAIL_MINE_TYPE}, 
			"contact_id, raw_contact_id");
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				int contactId = cursor.getInt(0);
				String contactName = cursor.getString(5);
				if (contact == null)
				{
					contact = new Contact();
					contact.PeopleId = contactId;
					contact.Name = contactName;
				}
				else
				if (contact.PeopleId != contactId)
				{
					// A finished group is kept only if it has a mobile, office, home or fax
					// number, so contacts with only an email or an other-type phone are dropped.
					// Example: rows for contact 5 (mobile), 5 (email), 8 (email) add contact 5
					// when the first row of 8 arrives, and contact 8 fails the same test after the
					// loop.
					if ((contact.Mobile.length() > 0) || (contact.OfficePhone.length() > 0) ||
						(contact.HomePhone.length() > 0) || (contact.Fax.length() > 0))
						contacts.add(contact);
					contact = new Contact();
					contact.PeopleId = contactId;
					contact.Name = contactName;
				}
				if (contact != null)
				{
					int type = cursor.getInt(3);
					String type_str = cursor.getString(2);
					String data = cursor.getString(1);
					// Same mapping as readContactInfo minus the name branch.
					if (type_str.equals(PHONE_MINE_TYPE))
					{
						if (type == PHONE_TYPE_MOBILE)
							contact.Mobile = data;
						else if (type == PHONE_TYPE_WORK)
							contact.OfficePhone = data;
						else if (type == PHONE_TYPE_HOME)
							contact.HomePhone = data;
						else if (type == PHONE_TYPE_FAX_WORK)
							contact.Fax = data;
						else if (type == PHONE_TYPE_OTHER)
							contact.MobilePFU = data;
					}
					else if (type_str.equals(EMAIL_MINE_TYPE))
					{
						if (type == PHONE_TYPE_MOBILE)
							contact.Email = data;
						else if (contact.Email.length() <= 0)
							contact.Email = data;
					}
				}
			}
			// add the last contact read from the cursor
			if ((contact != null) && ((contact.Mobile.length() > 0) || (contact.OfficePhone.length() > 0) ||
				(contact.HomePhone.length() > 0) || (contact.Fax.length() > 0)))
				contacts.add(contact);
			cursor.close();
		}
		Log.d("QN", "Loaded Contasts:" + contacts.size());
		return contacts;
	}
	/**
	 * Snapshot of one data row (its _id, mimetype, data2 code and data1 value) that updateContact
	 * collects and findData searches.
	 */
	private class ContactData
	{
		public int id;
		public String mimeType = "";
		public int type;
		public String data = "";
	}
	public boolean updateContact(Contact contact, boolean cover)
	{
		boolean ret = true;
		ArrayList<ContactData> datas = new ArrayList<ContactData>();
		// Rows are sorted by raw_contact_id and the loop stops at the first change, so only the
		// raw contact with the lowest id is edited; other raw contacts of the same contact stay
		// untouched.
		Cursor cursor = resolver.query(Uri.parse(DATA_URI), 
			new String[] {"_id", "data1", "mimetype", "data2", "raw_contact_id"}, 
			"contact_id=? and mimetype in (?,?,?)",
			new String[] {String.valueOf(contact.PeopleId), NAME_MINE_TYPE, PHONE_MINE_TYPE, EMAIL_MINE_TYPE}, 
			"raw_contact_id");
		int rawContactId = -1;
		if (cursor != null)
		{
			while (cursor.moveToNext())
			{
				if (rawContactId < 0)
				{
					rawContactId = cursor.getInt(4);
				}
				else if (cursor.getInt(4) != rawContactId)
					break;
				ContactData data = new ContactData();
				data.id = cursor.getInt(0);
				data.type = cursor.getInt(3);
				data.mimeType = cursor.getString(2);
				data.data = cursor.getString(1);
				datas.add(data);
			}
			cursor.close();
		}
		// No name, phone or email row was found for PeopleId, so nothing is written.
		if (rawContactId < 0)
			return false;
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		ContentValues vals;
		// The name is only changed or added, never removed: an empty Name skips this block
		// whatever cover is.
		if (contact.Name.length() > 0)
		{
			ContactData data = findData(datas, NAME_MINE_TYPE, -1);
			if (data != null)
			{
				if (!data.data.equals(contact.Name))
					updateData(data.id, contact.Name);
			}
			else
			{
				vals = new ContentValues();
				vals.put("raw_contact_id", rawContactId);
				vals.put("mimetype", NAME_MINE_TYPE);
				vals.put("data1", contact.Name);
				valuesList.add(vals);
			}
		}
		// With cover false an empty field is skipped; with cover true it reaches updateData, which
		// deletes the existing row. Example: cover true, empty Mobile and an existing mobile row
		// with _id 12 deletes data/12; with no such row nothing happens. A changed value is
		// rewritten in place, and a non-empty value with no row is queued for insertion.
		if ((contact.Mobile.length() > 0) || cover)
		{
			ContactData data = findData(datas, PHONE_MINE_TYPE, PHONE_TYPE_MOBILE);
			if (data != null)
			{
				if (!data.data.equals(contact.Mobile))
					updateData(data.id, contact.Mobile);
			}
			else if (contact.Mobile.length() > 0)
			{
				vals = new ContentValues();
				vals.put("raw_contact_id", rawContactId);
				vals.put("mimetype", PHONE_MINE_TYPE);
				vals.put("data1", contact.Mobile);
				vals.put("data2", PHONE_TYPE_MOBILE);
				valuesList.add(vals);
			}
		}
		if ((contact.OfficePhone.length() > 0) || cover)
		{
			ContactData data = findData(datas, PHONE_MINE_TYPE, PHONE_TYPE_WORK);
			if (data != null)
			{
				if (!data.data.equals(contact.OfficePhone))
					updateData(data.id, contact.OfficePhone);
			}
			else if (contact.OfficePhone.length() > 0)
			{
				vals = new ContentValues();
				vals.put("raw_contact_id", rawContactId);
				vals.put("mimetype", PHONE_MINE_TYPE);
				vals.put("data1", contact.OfficePhone);
				vals.put("data2", PHONE_TYPE_WORK);
				valuesList.add(vals);
			}
		}
		if ((contact.HomePhone.length() > 0) || cover)
		{
			ContactData data = findData(datas, PHONE_MINE_TYPE, PHONE_TYPE_HOME);
			if (data != null)
			{
				if (!data.data.equals(contact.HomePhone))
					updateData(data.id, contact.HomePhone);
			}
			else if (contact.HomePhone.length() > 0)
			{
				vals = new ContentValues();
				vals.put("raw_contact_id", rawContactId);
				vals.put("mimetype", PHONE_MINE_TYPE);
				vals.put("data1", contact.HomePhone);
				vals.put("data2", PHONE_TYPE_HOME);
				valuesList.add(vals);
			}
		}
		if ((contact.Fax.length() > 0) || cover)
		{
			ContactData data = findData(datas, PHONE_MINE_TYPE, PHONE_TYPE_FAX_WORK);
			if (data != null)
			{
				if (!data.data.equals(contact.Fax))
					updateData(data.id, contact.Fax);
			}
			else if (contact.Fax.length() > 0)
			{
				vals = new ContentValues();
				vals.put("raw_contact_id", rawContactId);
				vals.put("mimetype", PHONE_MINE_TYPE);
				vals.put("data1", contact.Fax);
				vals.put("data2", PHONE_TYPE_FAX_WORK);
				valuesList.add(vals);
			}
		}
		if ((contact.MobilePFU.length() > 0) || cover)
		{
			ContactData data = findData(datas, PHONE_MINE_TYPE, PHONE_TYPE_OTHER);
			if (data != null)
			{
				if (!data.data.equals(contact.MobilePFU))
					updateData(data.id, contact.MobilePFU);
			}
			else if (contact.MobilePFU.length() > 0)
			{
				vals = new ContentValues();
				vals.put("raw_contact_id", rawContactId);
				vals.put("mimetype", PHONE_MINE_TYPE);
				vals.put("data1", contact.MobilePFU);
				vals.put("data2", PHONE_TYPE_OTHER);
				valuesList.add(vals);
			}
		}
		if ((contact.Email.length() > 0) || cover)
		{
			ContactData data = findData(datas, EMAIL_MINE_TYPE, PHONE_TYPE_MOBILE);
			if (data != null)
			{
				if (!data.data.equals(contact.Email))
					updateData(data.id, contact.Email);
			}
			else if (contact.Email.length() > 0)
			{
				vals = new ContentValues();
				vals.put("raw_contact_id", rawContactId);
				vals.put("mimetype", EMAIL_MINE_TYPE);
				vals.put("data1", contact.Email);
				vals.put("data2", PHONE_TYPE_MOBILE);
				valuesList.add(vals);
			}
		}
		// Updates and deletes have already run one by one above; only the queued new rows are
		// inserted here, in a single call.
		if (valuesList.size() > 0)
		{
			ContentValues[] valsList = new ContentValues[valuesList.size()];
			valuesList.toArray(valsList);
			resolver.bulkInsert(Uri.parse(DATA_URI), valsList);
		}
		// True whenever a raw contact was found.
		return ret;
	}
	/**
	 * Returns the first row in query order; name rows match on mimetype alone, which is why the
	 * name lookup passes -1, while other mimetypes also need an exact data2 code.
	 */
	private ContactData findData(ArrayList<ContactData> datas, String mineType, int type)
	{
		for (ContactData data : datas)
		{
			if (((data.mimeType.equals(mineType) && (data.type == type)) || 
				(data.mimeType.equals(mineType) && mineType.equals(NAME_MINE_TYPE))))
				return data;
		}
		return null;
	}
	/**
	 * An empty value deletes the row at data/<id>; otherwise only data1 is rewritten, leaving
	 * mimetype and data2 as they were.
	 */
	private boolean updateData(int id, String data)
	{
		int rows;
		if (data.length() <= 0)
		{
			rows = resolver.delete(Uri.parse(DATA_URI+"/"+id), null, null);
			return rows > 0;
		}
		ContentValues values = new ContentValues();
		values.put("data1", data);
		rows = resolver.update(Uri.parse(DATA_URI+"/"+id), values, null, null);
		// True when the provider reports at least one row changed.
		return rows > 0;
	}
}
