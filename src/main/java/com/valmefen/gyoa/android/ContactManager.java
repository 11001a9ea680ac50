/*
 * Implements LocalContacts on top of the Contacts content provider URIs for people, phones,
 * contact_methods and groupmembership, using the context's ContentResolver. A contact is keyed by
 * its people row id. Phone rows are mapped to Contact fields through the type constants, and the
 * email is a contact_methods row with kind 1 and type 2. readContactInfo fills phones and email
 * for one person. getContactList does the same for every listed person in three whole-table
 * queries, matching rows back by person id. updateContact compares the new values with the
 * existing phone rows and then updates, deletes or bulk-inserts rows.
 */
package com.valmefen.gyoa.android;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.valmefen.gyoa.entity.Contact;

import java.util.ArrayList;

/**
 * Access to the device's local contacts.
 */
public class ContactManager extends LocalContacts {
	private static final String PEOPLE_URI = "content://contacts/people";
	private static final String PHONES_URI = "content://contacts/phones";
	private static final String CONTACT_METHODS_URI = "content://contacts/contact_methods";
	private static final String GROUPSHIP_URI = "content://contacts/groupmembership";

	/**
	 * Values of the phones "type" column. Rows of type 7 are read into MobilePFU, and any other
	 * type is ignored when reading.
	 */
	private static final int PHONE_TYPE_HOME = 1;
	private static final int PHONE_TYPE_MOBILE = 2;
	private static final int PHONE_TYPE_WORK = 3;
	private static final int PHONE_TYPE_FAX_WORK = 4;
	private static final int PHONE_TYPE_OTHER = 7;

	/**
	 * Constructor
	 */
	public ContactManager(Context context) {
		// context and resolver are inherited fields. Every query and write below goes through this
		// resolver.
		this.context = context;
		resolver = context.getContentResolver();
	}

	/**
	 * Add contact.
	 */
	@Override
	public int addContact(Contact contact) {
		// The Contact's phone and email fields must be non-null strings, since length() is called
		// on each. An empty string means that item is not stored.
		ContentValues values = new ContentValues();
		values.put("name", contact.Name);
		Uri peopleUri = resolver.insert(Uri.parse(PEOPLE_URI), values);
		// The new person id is the last path segment of the inserted URI. For example,
		// ".../people/42" gives 42.
		int lastp = peopleUri.toString().lastIndexOf("/");
		int peopleId = Integer.parseInt(peopleUri.toString().substring(lastp + 1, peopleUri.toString().length()));
		// Phones are inserted under people/<id>/phones, so the URI itself ties each row to the new
		// person without a person column.
		Uri numberUri = Uri.withAppendedPath(peopleUri, "phones");
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		if (contact.Mobile.length() > 0) {
			ContentValues vals = new ContentValues();
			vals.put("type", PHONE_TYPE_MOBILE);
			vals.put("number", contact.Mobile);
			valuesList.add(vals);
		}
		if (contact.HomePhone.length() > 0) {
			ContentValues vals = new ContentValues();
			vals.put("type", PHONE_TYPE_HOME);
			vals.put("number", contact.HomePhone);
			valuesList.add(vals);
		}
		if (contact.OfficePhone.length() > 0) {
			ContentValues vals = new ContentValues();
			vals.put("type", PHONE_TYPE_WORK);
			vals.put("number", contact.OfficePhone);
			valuesList.add(vals);
		}
		if (contact.Fax.length() > 0) {
			ContentValues vals = new ContentValues();
			vals.put("type", PHONE_TYPE_FAX_WORK);
			vals.put("number", contact.Fax);
			valuesList.add(vals);
		}
		// bulkInsert runs only when at least one number is non-empty.
		if (valuesList.size() > 0) {
			ContentValues[] valsList = new ContentValues[valuesList.size()];
			valuesList.toArray(valsList);
			resolver.bulkInsert(numberUri, valsList);
		}
		// Work email (type 2, kind 1 = email)
		if (contact.Email.length() > 0) {
			// values is cleared before reuse so the "name" entry from the people insert does not
			// go into this row.
			values.clear();
			values.put("type", 2);
			values.put("kind", 1);
			values.put("data", contact.Email);
			values.put("person", peopleId);
			resolver.insert(Uri.parse(CONTACT_METHODS_URI), values);
		}

		// add to default group
		try {
			// A failure to add the group membership is only logged. The contact is still created
			// and its id returned.
			values.clear();
			values.put("group_id", 1);
			values.put("person", peopleId);
			resolver.insert(Uri.parse(GROUPSHIP_URI), values);
		} catch (Exception ex) {
			Log.e("QN", "add contact to group error:" + ex.getMessage());
		}

		// The new id is written back into the passed Contact as well as returned.
		contact.PeopleId = peopleId;
		System.out.println("create peopleId:" + peopleId);
		return peopleId;
	}

	/**
	 * Delete contact.
	 */
	@Override
	public boolean deleContact(int peopleId) {
		// Deletes the people row by id. Returns true when at least one row was removed.
		Uri meopleUri = Uri.parse(PEOPLE_URI + "/" + peopleId);
		int rows = resolver.delete(meopleUri, null, null);
		return (rows > 0);
	}

	/**
	 * Find contact by name.
	 * 
	 * @param mini
	 *            - True:Only query id name but not info
	 */
	@Override
	public ArrayList<Contact> findContact(String name, boolean mini) {
		ArrayList<Contact> list = new ArrayList<Contact>();

		// Only people with primary_phone>0 and an exact name match are returned. With mini false,
		// each match costs two more queries in readContactInfo.
		Cursor cursor = resolver.query(Uri.parse(PEOPLE_URI), new String[] {
				"name", "_id" }, "primary_phone>0 and name=?",
				new String[] { name }, null);
		if (cursor != null) {
			Contact contact;
			while (cursor.moveToNext()) {
				contact = new Contact();
				contact.Name = cursor.getString(0);
				contact.PeopleId = cursor.getInt(1);
				list.add(contact);
			}
			cursor.close();
		}

		if (!mini) {
			for (Contact contact : list) {
				readContactInfo(contact.PeopleId, contact);
			}
		}

		return list;
	}

	/**
	 * Get contact id.
	 */
	@Override
	public int getContactId(String name) {
		// Returns -1 when no match is found. When several people share the name, the first row the
		// cursor yields wins.
		int peopleId = -1;
		Cursor cursor = resolver.query(Uri.parse(PEOPLE_URI), new String[] { "_id" },
				"primary_phone>0 and name=?", new String[] { name }, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				peopleId = cursor.getInt(0);
			}
			cursor.close();
		}
		return peopleId;
	}

	/**
	 * Get contact.
	 */
	@Override
	public Contact getContact(int peopleId) {
		Contact contact = null;
		// Looking up by id has no primary_phone filter, unlike the name-based lookups.
		Cursor cursor = resolver.query(Uri.parse(PEOPLE_URI + "/" + peopleId), new String[] { "name",
				"_id" }, null, null, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				contact = new Contact();
				contact.Name = cursor.getString(0);
				contact.PeopleId = cursor.getInt(1);
			}
			cursor.close();
		}

		if (contact != null) {
			readContactInfo(peopleId, contact);
		}

		return contact;
	}

	/**
	 * Get contact
	 */
	@Override
	public Contact getContact(String name) {
		Contact contact = null;
		// Same filter as findContact, but only the first matching person is returned, filled with
		// phones and email.
		Cursor cursor = resolver.query(Uri.parse(PEOPLE_URI), new String[] { "name", "_id" },
				"primary_phone>0 and name=?", new String[] { name }, null);
		if (cursor != null) {
			if (cursor.moveToNext()) {
				contact = new Contact();
				contact.Name = cursor.getString(0);
				contact.PeopleId = cursor.getInt(1);
			}
			cursor.close();
		}

		if (contact != null) {
			readContactInfo(contact.PeopleId, contact);
		}

		return contact;
	}

	/**
	 * Verify exists contact.
	 */
	@Override
	public boolean existName(String name) {
		boolean ret = false;
		// No primary_phone filter here, so a name with no phone still counts as existing.
		Cursor cursor = resolver.query(Uri.parse(PEOPLE_URI), new String[] { "name", "_id" }, "name=?",
				new String[] { name }, null);
		if (cursor != null) {
			if (cursor.getCount() > 0) {
				ret = true;
			}
			cursor.close();
		}
		return ret;
	}

	/**
	 * Read contact's information.
	 */
	private void readContactInfo(int peopleId, Contact contact) {
		// Read Phone numbers
		Cursor cursor = resolver.query(Uri.parse(PHONES_URI), new String[] { "number", "type" },
				"person=" + peopleId, null, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int type = cursor.getInt(1);
				String number = cursor.getString(0);
				if (type == PHONE_TYPE_MOBILE) {
					contact.Mobile = number;
				} else if (type == PHONE_TYPE_WORK) {
					contact.OfficePhone = number;
				} else if (type == PHONE_TYPE_HOME) {
					contact.HomePhone = number;
				} else if (type == PHONE_TYPE_FAX_WORK) {
					contact.Fax = number;
				} else if (type == PHONE_TYPE_OTHER) {
					contact.MobilePFU = number;
				}
			}
			cursor.close();
		}
		// Read Emails
		cursor = resolver.query(Uri.parse(CONTACT_METHODS_URI), new String[] { "data" },
				"kind=1 and person=" + peopleId, null, "type");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				if (contact != null) {
					contact.Email = cursor.getString(0);
				}
			}// end while
			cursor.close();
		}// end if
	}

	/**
	 * Get all contacts with a phone number.
	 */
	@Override
	public ArrayList<Contact> getContactList() {
		Log.d("QN", "Begin Load Contasts");
		System.out.println("###getContactList1");
		ArrayList<Contact> list = new ArrayList<Contact>();

		// People are loaded first, ordered by _id. The phone and email passes below only fill in
		// contacts already in this list.
		Cursor cursor = resolver.query(Uri.parse(PEOPLE_URI), new String[] { "name", "_id" }, "primary_phone>0",
				null, "_id");
		if (cursor != null) {
			Contact contact;
			while (cursor.moveToNext()) {
				contact = new Contact();
				contact.Name = cursor.getString(0);
				contact.PeopleId = cursor.getInt(1);
				list.add(contact);
			}
			// Clean
			cursor.close();
		}
		// Read Phone numbers
		cursor = resolver.query(Uri.parse(PHONES_URI), new String[] { "person", "number", "type" }, null,
				null, null);
		if (cursor != null) {
			Contact contact;
			while (cursor.moveToNext()) {
				int peopleId = cursor.getInt(0);
				contact = findContact(list, peopleId);
				if (contact == null) {
					continue;
				}
				int type = cursor.getInt(2);
				String number = cursor.getString(1);
				if (type == PHONE_TYPE_MOBILE) {
					contact.Mobile = number;
				} else if (type == PHONE_TYPE_WORK) {
					contact.OfficePhone = number;
				} else if (type == PHONE_TYPE_HOME) {
					contact.HomePhone = number;
				} else if (type == PHONE_TYPE_FAX_WORK) {
					contact.Fax = number;
				} else if (type == PHONE_TYPE_OTHER) {
					contact.MobilePFU = number;
				}
			}
			cursor.close();
		}
		// Read Emails
		cursor = resolver.query(Uri.parse(CONTACT_METHODS_URI), new String[] { "person",
				"data" }, "kind=1", null, "type");
		if (cursor != null) {
			while (cursor.moveToNext()) {
				int peopleId = cursor.getInt(0);
				Contact contact = findContact(list, peopleId);
				if (contact != null) {
					contact.Email = cursor.getString(1);
				}
			}// end while
			cursor.close();
		}
		Log.d("QN", "Loaded Contasts:" + list.size());
		return list;
	}

	/**
	 * Update contact.
	 * 
	 * @param cover
	 *            - True:if no data then delete old data
	 */
	@Override
	public boolean updateContact(Contact contact, boolean cover) {
		// Read old phone numbers
		ArrayList<Phone> phones = new ArrayList<Phone>();
		// Snapshot of the person's existing phone rows, used below to pick update, delete or
		// insert for each type.
		Cursor cursor = resolver.query(Uri.parse(PHONES_URI), new String[] { "_id", "type", "number" },
				"person=?", new String[] { String.valueOf(contact.PeopleId) }, null);
		if (cursor != null) {
			while (cursor.moveToNext()) {
				Phone phone = new Phone();
				phone.id = cursor.getInt(0);
				phone.type = cursor.getInt(1);
				phone.number = cursor.getString(2);
				phones.add(phone);
			}
			cursor.close();
		}
		// Update
		ArrayList<ContentValues> valuesList = new ArrayList<ContentValues>();
		// Each field is touched only when it is non-empty or cover is true. If a row of that type
		// exists and differs, it is updated, or deleted when the new value is empty. With no
		// existing row, a non-empty value is queued for insert. For example, with cover true, an
		// empty Mobile and an existing "123", the mobile row is deleted; with cover false it is
		// left alone.
		if ((contact.Mobile.length() > 0) || cover) {
			// findPhone returns the first row of the type, so any further rows of the same type
			// are left unchanged.
			Phone phone = findPhone(phones, PHONE_TYPE_MOBILE);
			if (phone != null) {
				if (!phone.number.equals(contact.Mobile)) {
					updatePhone(phone.id, contact.Mobile);
				}
			} else if (contact.Mobile.length() > 0) {
				ContentValues vals = new ContentValues();
				vals.put("type", PHONE_TYPE_MOBILE);
				vals.put("number", contact.Mobile);
				valuesList.add(vals);
			}
		}
		if ((contact.OfficePhone.length() > 0) || cover) {
			Phone phone = findPhone(phones, PHONE_TYPE_WORK);
			if (phone != null) {
				if (!phone.number.equals(contact.OfficePhone)) {
					updatePhone(phone.id, contact.OfficePhone);
				}
			} else if (contact.OfficePhone.length() > 0) {
				ContentValues vals = new ContentValues();
				vals.put("type", PHONE_TYPE_WORK);
				vals.put("number", contact.OfficePhone);
				valuesList.add(vals);
			}
		}
		if ((contact.HomePhone.length() > 0) || cover) {
			Phone phone = findPhone(phones, PHONE_TYPE_HOME);
			if (phone != null) {
				if (!phone.number.equals(contact.HomePhone)) {
					updatePhone(phone.id, contact.HomePhone);
				}
			} else if (contact.HomePhone.length() > 0) {
				ContentValues vals = new ContentValues();
				vals.put("type", PHONE_TYPE_HOME);
				vals.put("number", contact.HomePhone);
				valuesList.add(vals);
			}
		}
		if ((contact.Fax.length() > 0) || cover) {
			Phone phone = findPhone(phones, PHONE_TYPE_FAX_WORK);
			if (phone != null) {
				if (!phone.number.equals(contact.Fax)) {
					updatePhone(phone.id, contact.Fax);
				}
			} else if (contact.Fax.length() > 0) {
				ContentValues vals = new ContentValues();
				vals.put("type", PHONE_TYPE_FAX_WORK);
				vals.put("number", contact.Fax);
				valuesList.add(vals);
			}
		}
		if ((contact.MobilePFU.length() > 0) || cover) {
			Phone phone = findPhone(phones, PHONE_TYPE_OTHER);
			if (phone != null) {
				if (!phone.number.equals(contact.MobilePFU)) {
					updatePhone(phone.id, contact.MobilePFU);
				}
			} else if (contact.MobilePFU.length() > 0) {
				ContentValues vals = new ContentValues();
				vals.put("type", PHONE_TYPE_OTHER);
				vals.put("number", contact.MobilePFU);
				valuesList.add(vals);
			}
		}
		if (valuesList.size() > 0) {
			ContentValues[] valsList = new ContentValues[valuesList.size()];
			valuesList.toArray(valsList);
			// New rows are inserted under people/<id>/phones, which links them to this person.
			resolver.bulkInsert(Uri.parse(PEOPLE_URI + "/" + contact.PeopleId + "/phones"), valsList);
		}
		// Update email
		if ((contact.Email.length() > 0) || cover) {
			// The same non-empty-or-cover rule applies to the email. An empty value with cover
			// true deletes the work email.
			updateEmail(contact.PeopleId, contact.Email);
		}

		// Returns true whatever the individual phone and email writes report.
		return true;
	}

	/**
	 * Find phone.
	 */
	private Phone findPhone(ArrayList<Phone> phones, int type) {
		for (Phone phone : phones) {
			if (phone.type == type) {
				return phone;
			}
		}
		return null;
	}

	/**
	 * Update phone.
	 * 
	 * @param number
	 *            - Length = 0, delete.
	 */
	private boolean updatePhone(int id, String number) {
		int rows;
		// An empty number deletes the phone row instead of storing an empty value.
		if (number.length() <= 0) {
			rows = resolver.delete(Uri.parse(PHONES_URI + "/" + id), null, null);
		} else {
			ContentValues values = new ContentValues();
			values.put("number", number);
			rows = resolver.update(Uri.parse(PHONES_URI + "/" + id), values, null, null);
		}
		return (rows > 0);
	}

	/**
	 * Update email.
	 * 
	 * @param email
	 *            - Length = 0, delete.
	 */
	private boolean updateEmail(int peopleId, String email) {
		// Work email: type 2, kind 1 = email
		if (email.length() <= 0) {
			// Deletes every work email row for the person and returns true regardless of how many
			// rows matched.
			resolver.delete(Uri.parse(CONTACT_METHODS_URI), "person=? and type=? and kind=?",
					new String[] { String.valueOf(peopleId), "2", "1" });
			return true;
		} else {
			// An id of 0 stands for "no existing row". When several rows match, only the first is
			// updated.
			int id = 0;
			Cursor cursor = resolver.query(Uri.parse(CONTACT_METHODS_URI), new String[] { "_id" },
					"person=? and type=? and kind=?", new String[] { String.valueOf(peopleId), "2", "1" }, null);
			if (cursor != null) {
				if (cursor.moveToNext()) {
					id = cursor.getInt(0);
				}
				cursor.close();
			}

			if (id > 0) {
				ContentValues values = new ContentValues();
				values.put("data", email);
				int rows = resolver.update(Uri.parse(CONTACT_METHODS_URI + "/" + id), values, null, null);
				return (rows > 0);
			} else {
				ContentValues values = new ContentValues();
				values.put("type", 2);
				values.put("kind", 1);
				values.put("data", email);
				values.put("person", peopleId);
				resolver.insert(Uri.parse(CONTACT_METHODS_URI), values);
				return true;
			}
		}

	}

	/**
	 * Phone
	 */
	private class Phone {
		public int id;
		public int type;
		public String number = "";
	}

}
