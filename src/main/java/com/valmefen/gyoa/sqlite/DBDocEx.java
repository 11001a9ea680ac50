/*
 * Caches DocEx records per user in a local SQLite table and reads them back as DocEx objects.
 * Every method opens the database, runs one statement while holding the inherited locker, and
 * closes it again, so no cursor outlives a call. updateData is the sync entry point. For each
 * incoming item it calls exist to choose between update and create, then trims the user's rows
 * with clear once the count passes 100. CreateDate is written as epoch milliseconds and read back
 * through Long.valueOf, so that column must hold a number.
 */
package com.valmefen.gyoa.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.valmefen.gyoa.entity.DocEx;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DBDocEx extends DBFactory {

    private static final String TB_DOCEX  = "DocEx";

    public DBDocEx(Context context) {
        super(context);
    }

    /**
     * Returns one page of the user's documents, newest CreateDate first. rowLower is the offset
     * and pageSize the row count, so rowLower 20 with pageSize 10 yields the 21st to 30th newest
     * rows.
     */
    public ArrayList<DocEx> getList(String userid,  int rowLower, int pageSize) {
        ArrayList<DocEx> lists = new ArrayList<>();
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db
                    .rawQuery(
                            "select _id,DocExId, Title, Creator, CreatorName, CreateDate, Content, Keyword, Total,Recipients,IsReceive,UserId from DocEx where UserId=? order by CreateDate desc  limit ?,?",
                            new String[] { String.valueOf(userid),String.valueOf(rowLower), String.valueOf(pageSize) });
            while (cursor.moveToNext()) {
                DocEx doc=new DocEx();
                doc._id=cursor.getInt(0);
                doc.DocExId=cursor.getString(1);
                doc.Title=cursor.getString(2);
                doc.Creator=cursor.getString(3);
                doc.CreatorName=cursor.getString(4);
                Calendar cal = Calendar.getInstance();
                // The millisecond value is read as text and parsed, so a null or non-numeric
                // CreateDate makes Long.valueOf throw.
                cal.setTimeInMillis(Long.valueOf(cursor.getString(5)));
                Date date = cal.getTime();
                doc.CreateDate=date;
                doc.Content=cursor.getString(6);
                doc.Keyword=cursor.getString(7);
                doc.Total=cursor.getInt(8);
                doc.Recipients=cursor.getInt(9);
                // IsReceive is written from a boolean, which SQLite keeps as 1 or 0, so only 1
                // reads back as true.
                doc.IsReceive=cursor.getInt(10) == 1;

                // Rows whose DocExId is the empty string are left out, so a page can hold fewer
                // than pageSize items.
                if(!doc.DocExId.equals("")){
                    lists.add(doc);
                }
            }
            cursor.close();
            this.close();
        }
        Log.d("News.getlist", String.valueOf(lists.size()));
        return lists;
    }

    /**
     * Looks up by DocExId alone, whatever the user. It returns null when no row matches and takes
     * the first row when several users hold the same id.
     */
    public DocEx getDocEx(String DocExId) {
        DocEx doc = null;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db
                    .rawQuery(
                            "select   _id,DocExId, Title, Creator, CreatorName, CreateDate, Content, Keyword, Total,Recipients,IsReceive from DocEx where DocExId=?",
                            new String[] { DocExId });
            if (cursor.moveToNext()) {
                doc=new DocEx();
                doc._id=cursor.getInt(0);
                doc.DocExId=cursor.getString(1);
                doc.Title=cursor.getString(2);
                doc.Creator=cursor.getString(3);
                doc.CreatorName=cursor.getString(4);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.valueOf(cursor.getString(5)));
                Date date = cal.getTime();
                doc.CreateDate=date;
                doc.Content=cursor.getString(6);
                doc.Keyword=cursor.getString(7);
                doc.Total=cursor.getInt(8);
                doc.Recipients=cursor.getInt(9);
                doc.IsReceive=cursor.getInt(10) == 1;
            }
            cursor.close();
            this.close();
        }
        return doc;
    }

    /**
     * True when at least one row has this id for this user. Only the cursor's row count is checked
     * and no column is read.
     */
    public boolean exist(String DocExId,String UserId) {
        boolean found = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db.rawQuery(
                    "select _id from DocEx where DocExId=? and UserId=?", new String[]{DocExId,UserId});
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
            this.close();
        }
        return found;
    }

    /**
     * count(*) always yields exactly one row, so moveToLast lands on it. found stays 0 only if the
     * cursor comes back empty.
     */
    public long getCount(String UserId) {
        long found = 0;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db.rawQuery("select count(*) as ct from DocEx where UserId=?",new String[]{UserId});

            if (cursor.moveToLast()) {
                found = cursor.getLong(0);
            }

            cursor.close();
            this.close();
        }
        return found;
    }

    /**
     * Upserts each item, walking the list from last to first so the last element is written first.
     * Each exist, update and create call opens and closes the database on its own, so the batch is
     * not one transaction. Always returns true.
     */
    public boolean updateData(ArrayList<DocEx> list,String UserId) {
        Log.d("updateData.list.size())", String.valueOf(list.size()));

        for (int i = list.size() - 1; i >= 0; i--) {
            DocEx doc = list.get(i);
            if (exist(doc.DocExId, UserId)) {
                update(doc,UserId);
                Log.d("更新DocEx", String.valueOf(doc.DocExId));
            } else {
                Log.d("添加DocEx", String.valueOf(doc.DocExId));
                create(doc,UserId);
            }
        }

        // Past 100 rows, clear(99) keeps the 100 newest. For example, with 130 rows, offset 99
        // picks the 100th newest CreateDate and the 30 older rows are deleted.
        if (getCount(UserId) > 100) {
            clear(99,UserId);
        }
        return true;
    }

    /**
     * Inserts one row for the user and returns the new rowid, or -1 when the insert fails or
     * throws. doc.CreateDate must be non-null because getTime runs before the lock is taken.
     */
    public long create(DocEx doc,String UserId) {

        ContentValues values = new ContentValues();
        values.put("DocExId", doc.DocExId);
        values.put("Title", doc.Title);
        values.put("Creator", doc.Creator);
        values.put("CreatorName", doc.CreatorName);
        values.put("CreateDate", doc.CreateDate.getTime());
        values.put("Content", doc.Content);
        values.put("Keyword", doc.Keyword);
        values.put("Total", doc.Total);
        values.put("Recipients", doc.Recipients);
        values.put("IsReceive", doc.IsReceive);
        values.put("UserId", UserId);

        long rowid = -1;
        synchronized (locker) {
            SQLiteDatabase database = this.openDB();
            try {

                // insert reports its own failures as -1. The catch blocks cover errors that are
                // thrown, which also leave rowid at -1.
                rowid = database.insert(TB_DOCEX, null, values);
            } catch (SQLiteException e) {
                e.printStackTrace();
            } catch (SQLException e) {
                e.printStackTrace();
            } finally {
                // The finally block closes the database after an exception as well as after
                // success.
                this.close();

            }
        }

        return rowid;
    }

    /**
     * Overwrites every field except DocExId. The where clause matches DocExId alone, so any row
     * with that id is rewritten, including its UserId. Returns true only when at least one row
     * changed.
     */
    public boolean update(DocEx doc,String UserId)

    {

        ContentValues values = new ContentValues();
        values.put("Title", doc.Title);
        values.put("Creator", doc.Creator);
        values.put("CreatorName", doc.CreatorName);
        values.put("CreateDate", doc.CreateDate.getTime());
        values.put("Content", doc.Content);
        values.put("Keyword", doc.Keyword);
        values.put("Total", doc.Total);
        values.put("Recipients", doc.Recipients);
        values.put("IsReceive", doc.IsReceive);
        values.put("UserId", UserId);
        boolean result = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            try {

                int rows = db.update(TB_DOCEX, values, "DocExId=?", new String[]{doc.DocExId});
                if(rows>0) result = true;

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

    public boolean clear(int limit, String UserId) {
        boolean result = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            try {

                // A limit above 0 trims only this user's rows. Zero or a negative limit empties
                // the table for every user.
                if (limit > 0) {

                    // keeps only the newest rows, deleting those older than the row at position "limit"
                    String sql = "delete from DocEx where UserId=? and CreateDate < (select CreateDate from DocEx where UserId=? order by CreateDate desc  limit ?,1)";

                    // The strict "<" keeps rows tied with the cut-off CreateDate. If the user has
                    // limit rows or fewer, the subquery yields no row, the comparison is null and
                    // nothing is deleted.
                    db.execSQL(sql, new String[]{UserId, UserId, String.valueOf(limit)});
                } else {
                    db.execSQL("delete from DocEx");
                }
                // true means no exception was thrown, even when no rows were deleted.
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
