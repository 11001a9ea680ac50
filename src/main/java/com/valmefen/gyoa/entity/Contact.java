/*
 * Plain holder of one contact's names, phone numbers, email, organisation and ids, with no
 * behaviour; string fields start empty rather than null, and the three int constants are the
 * distinct codes 1, 2 and 3.
 */
package com.valmefen.gyoa.entity;

public class Contact {

	public static final int	PHONE_TYPE_MOBILE	= 1;

	public static final int	PHONE_TYPE_OFFICE	= 2;

	public static final int	PHONE_TYPE_HOME		= 3;

	public String			Name				= "";

	public String			PinYin				= "";

	public String			JianYin				= "";

	public String			Mobile				= "";

	public String			MobilePFU			= "";

	public String			HomePhone			= "";

	public String			OfficePhone			= "";

	public String			Fax					= "";

	public String			Email				= "";

	public String			OrganName			= "";

	public int				PeopleId;
	
	public int				UserId;

	public int				Status;

	public String			QQ					= "";

	public String			Icon				= "";
	
	public boolean IsChecked = false;

}
