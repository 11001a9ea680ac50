/*
 * Hides which contacts provider API the platform offers behind one abstract type. getInstance
 * picks the subclass from the platform level, and callers then add, find, read, update and delete
 * contacts through it. The subclasses share the context and resolver fields, and findContact(list,
 * id) lets them pick one entry out of a list they have already read.
 */
package com.valmefen.gyoa.android;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;

import com.valmefen.gyoa.entity.Contact;

import java.util.ArrayList;

/**
 * The phone's own contacts, read and written through the provider of the platform.
 */
public abstract class LocalContacts {
	/**
	 * This class never sets context or resolver, so the subclasses are left to fill them.
	 */
	protected Context context;
	protected ContentResolver resolver;

	/**
	 * ContactManager2 (content://com.android.contacts) from Android 2.0 on, else ContactManager.
	 */
	public static LocalContacts getInstance(Context context) {
		if (Build.VERSION.SDK_INT >= 5) {
			return new ContactManager2(context);
		}
		return new ContactManager(context);
	}

	public abstract int addContact(Contact contact);

	public abstract boolean deleContact(int peopleId);

	public abstract ArrayList<Contact> findContact(String name, boolean mini);

	public abstract int getContactId(String name);

	public abstract Contact getContact(int peopleId);

	public abstract Contact getContact(String name);

	public abstract boolean existName(String name);

	public abstract ArrayList<Contact> getContactList();

	public abstract boolean updateContact(Contact contact, boolean cover);

	/**
	 * Scans the list in order and returns the first contact whose PeopleId matches. It returns
	 * null when no contact matches or the list is empty.
	 */
	protected Contact findContact(ArrayList<Contact> list, int peopleId) {
		for (Contact contact : list) {
			if (contact.PeopleId == peopleId) {
				return contact;
			}
		}
		return null;
	}
}
