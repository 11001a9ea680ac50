/*
 * Keeps a local SQLite copy of the Employee directory. It reads the full list or one person,
 * inserts people, refreshes contact fields, and deletes by organisation or deletes everything.
 * Each method runs one statement between openDB and close under the inherited locker. The Index
 * column is bracket-quoted, both in SQL and in ContentValues keys, because INDEX is an SQL
 * keyword.
 */
package com.valmefen.gyoa.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.valmefen.gyoa.android.Utility;
import com.valmefen.gyoa.entity.Employee;

import java.util.ArrayList;

public class DBEmployee extends DBFactory {

    private static final String TB_EMPL = "Employee";

    public DBEmployee(Context context) {
        super(context);
    }

    /**
     * Returns every Employee row in whatever order SQLite yields, mapping columns by their
     * position in the select list. Each row's OrganId is printed through Utility.println.
     */
    public ArrayList<Employee> getList(String organId) {
        ArrayList<Employee> lists = new ArrayList<>();
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db.rawQuery("select _id,UserId, RealName, OrganId, OrganName, DeptId, DeptName, PostName, MobilePhone, OfficePhone, Fax, Address, HomePhone, Email, [Index] from Employee", null);
            while (cursor.moveToNext()) {
                Employee empl = new Employee();
                empl._id = cursor.getInt(0);
                empl.UserId = cursor.getString(1);
                empl.RealName = cursor.getString(2);
                empl.OrganId = cursor.getString(3);
                empl.OrganName = cursor.getString(4);
                empl.DeptId = cursor.getString(5);
                empl.DeptName = cursor.getString(6);
                empl.PostName = cursor.getString(7);
                empl.MobilePhone = cursor.getString(8);
                empl.OfficePhone = cursor.getString(9);
                empl.Fax = cursor.getString(10);
                empl.Address = cursor.getString(11);
                empl.HomePhone = cursor.getString(12);
                empl.Email = cursor.getString(13);
                empl.Index = cursor.getString(14);
                lists.add(empl);
                Utility.println("empl.OrganId:"+empl.OrganId);
            }
            cursor.close();
            this.close();
        }
        return lists;
    }

    /**
     * Returns the first row whose UserId matches, or null when none does.
     */
    public Employee getEmployee(String userId) {
        Employee empl = null;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db.rawQuery("select _id,UserId, RealName, OrganId, OrganName, DeptId, DeptName, PostName, MobilePhone, OfficePhone, Fax, Address, HomePhone, Email, [Index] from Employee where UserId=?", new String[]{userId});
            if (cursor.moveToNext()) {
                empl = new Employee();
                empl._id = cursor.getInt(0);
                empl.UserId = cursor.getString(1);
                empl.RealName = cursor.getString(2);
                empl.OrganId = cursor.getString(3);
                empl.OrganName = cursor.getString(4);
                empl.DeptId = cursor.getString(5);
                empl.DeptName = cursor.getString(6);
                empl.PostName = cursor.getString(7);
                empl.MobilePhone = cursor.getString(8);
                empl.OfficePhone = cursor.getString(9);
                empl.Fax = cursor.getString(10);
                empl.Address = cursor.getString(11);
                empl.HomePhone = cursor.getString(12);
                empl.Email = cursor.getString(13);
                empl.Index = cursor.getString(14);
            }
            cursor.close();
            this.close();
        }
        return empl;
    }

    /**
     * True when any row has this UserId, judged from the cursor's row count alone.
     */
    public boolean exist(String userId) {
        boolean found = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db.rawQuery("select _id from Employee where UserId=?", new String[]{userId});
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
            this.close();
        }
        return found;
    }

    /**
     * Inserts every field and returns the rowid, or -1 when the insert fails or throws. No check
     * for an existing UserId is made here.
     */
    public long create(Employee empl) {

        ContentValues values = new ContentValues();
        values.put("UserId", empl.UserId);
        values.put("RealName", empl.RealName);
        values.put("OrganId", empl.OrganId);
        values.put("OrganName", empl.OrganName);
        values.put("DeptId", empl.DeptId);
        values.put("DeptName", empl.DeptName);
        values.put("PostName", empl.PostName);
        values.put("MobilePhone", empl.MobilePhone);
        values.put("OfficePhone", empl.OfficePhone);
        values.put("Fax", empl.Fax);
        values.put("Address", empl.Address);
        values.put("HomePhone", empl.HomePhone);
        values.put("Email", empl.Email);
        // The bracketed key is placed into the generated INSERT as the column name, so the keyword
        // stays quoted.
        values.put("[Index]", empl.Index);
        long rowid = -1;
        synchronized (locker) {
            SQLiteDatabase database = this.openDB();
            try {
                rowid = database.insert(TB_EMPL, null, values);
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }
        return rowid;

    }

    /**
     * Refreshes only the contact fields and Index of rows matching UserId. Name, organisation,
     * department and post stay as stored. Returns true when at least one row changed.
     */
    public boolean update(Employee empl)

    {

        ContentValues values = new ContentValues();
        values.put("MobilePhone", empl.MobilePhone);
        values.put("OfficePhone", empl.OfficePhone);
        values.put("Fax", empl.Fax);
        values.put("Address", empl.Address);
        values.put("HomePhone", empl.HomePhone);
        values.put("Email", empl.Email);
        values.put("[Index]", empl.Index);
        SQLiteDatabase sqLiteDatabase = this.openDB();
        boolean result = false;
        synchronized (locker) {
            try {
                int rows = sqLiteDatabase.update(TB_EMPL, values, "UserId=?", new String[]{empl.UserId});
                if (rows > 0) result = true;
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }

        return result;
    }

    /**
     * A null organId empties the whole table; otherwise only rows with that OrganId are removed.
     * Returns true unless the statement throws.
     */
    public boolean clear(String organId) {
        boolean result = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            try {

                if (organId != null) {
                    db.execSQL("delete from Employee where OrganId=?", new String[]{organId});
                } else {
                    db.execSQL("delete from Employee");
                }
                result = true;
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                this.close();
            }
        }

        return result;
    }
}
