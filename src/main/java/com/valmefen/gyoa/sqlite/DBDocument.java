/*
 * Stores workflow Document records per user in a local SQLite table. It supports paged and
 * per-catalog reads, single lookups, an upsert with a size cap, and deletes by catalog or by id.
 * Each method holds the inherited locker from openDB to close and runs one statement, so calls
 * from several threads take turns. updateData drives syncing: exist picks update or create for
 * each item, then getCount and clear trim the user's rows to the newest 100 once there are more.
 * CreateDate and LastStepTime are written as epoch milliseconds and parsed back with Long.valueOf,
 * so both columns must hold numbers.
 */
package com.valmefen.gyoa.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.valmefen.gyoa.entity.Document;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DBDocument extends DBFactory {

    private static final String TB_DOCUMENT  = "Document";

    public DBDocument(Context context) {
        super(context);
    }

    /**
     * Returns a page of this user's documents, newest CreateDate first. rowLower is the offset and
     * pageSize the row count, so 0 and 20 give the 20 newest.
     */
    public ArrayList<Document> getList(String UserId, int rowLower, int pageSize) {
        ArrayList<Document> lists = new ArrayList<>();
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db
                    .rawQuery(
                            "select _id,DocumentId, FlowId, FlowName, Title, Creator, CreatorName, CreateDate, StepId,LastStepTime,ActionSet,Catalog from Document where UserId=? order by CreateDate desc  limit ?,?",
                            new String[] { UserId,String.valueOf(rowLower), String.valueOf(pageSize) });
            while (cursor.moveToNext()) {
                Document doc=new Document();
                doc._id=cursor.getInt(0);
                doc.DocumentId=cursor.getString(1);
                doc.FlowId=cursor.getString(2);
                doc.FlowName=cursor.getString(3);
                doc.Title=cursor.getString(4);
                doc.Creator=cursor.getString(5);
                doc.CreatorName=cursor.getString(6);
                Calendar cal = Calendar.getInstance();
                // Dates are read as text and parsed to a long, so a null or non-numeric value
                // makes Long.valueOf throw NumberFormatException.
                cal.setTimeInMillis(Long.valueOf(cursor.getString(7)));
                Date date = cal.getTime();
                doc.CreateDate=date;
                doc.StepId=cursor.getString(8);

                Calendar cal1 = Calendar.getInstance();
                // LastStepTime uses the same millisecond encoding as CreateDate.
                cal1.setTimeInMillis(Long.valueOf(cursor.getString(9)));
                Date date1 = cal1.getTime();
                doc.LastStepTime=date1;
                doc.ActionSet=cursor.getInt(10);
                doc.Catalog=cursor.getInt(11);
                // Rows with an empty DocumentId are skipped, so a page can come back shorter than
                // pageSize.
                if(!doc.DocumentId.equals("")){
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
     * Returns every document this user has in one catalog, with no paging. Rows are ordered by
     * LastStepTime rather than CreateDate, so the most recently stepped documents come first.
     * catalog is bound as its decimal string.
     */
    public ArrayList<Document> getListByCid(int catalog,String UserId) {
        ArrayList<Document> lists = new ArrayList<>();
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db
                    .rawQuery(
                            "select _id,DocumentId, FlowId, FlowName, Title, Creator, CreatorName, CreateDate, StepId,LastStepTime,ActionSet,Catalog from Document where Catalog=? and UserId=? order by LastStepTime desc",
                            new String[] { String.valueOf(catalog),UserId});
            while (cursor.moveToNext()) {
                Document doc=new Document();
                doc._id=cursor.getInt(0);
                doc.DocumentId=cursor.getString(1);
                doc.FlowId=cursor.getString(2);
                doc.FlowName=cursor.getString(3);
                doc.Title=cursor.getString(4);
                doc.Creator=cursor.getString(5);
                doc.CreatorName=cursor.getString(6);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.valueOf(cursor.getString(7)));
                Date date = cal.getTime();
                doc.CreateDate=date;
                doc.StepId=cursor.getString(8);

                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(Long.valueOf(cursor.getString(9)));
                Date date1 = cal1.getTime();
                doc.LastStepTime=date1;
                doc.ActionSet=cursor.getInt(10);
                doc.Catalog=cursor.getInt(11);
                if(!doc.DocumentId.equals("")){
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
     * Matches DocumentId for any user. It returns null when nothing matches and the first row when
     * several users hold the id.
     */
    public Document getDocument(String documentId) {
        Document doc = null;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db
                    .rawQuery(
                            "select  _id,DocumentId, FlowId, FlowName, Title, Creator, CreatorName, CreateDate, StepId,LastStepTime,ActionSet,Catalog from Document where DocumentId=?",
                            new String[] { documentId});
            if (cursor.moveToNext()) {
                doc=new Document();
                doc._id=cursor.getInt(0);
                doc.DocumentId=cursor.getString(1);
                doc.FlowId=cursor.getString(2);
                doc.FlowName=cursor.getString(3);
                doc.Title=cursor.getString(4);
                doc.Creator=cursor.getString(5);
                doc.CreatorName=cursor.getString(6);
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(Long.valueOf(cursor.getString(7)));
                Date date = cal.getTime();
                doc.CreateDate=date;
                doc.StepId=cursor.getString(8);

                Calendar cal1 = Calendar.getInstance();
                cal1.setTimeInMillis(Long.valueOf(cursor.getString(9)));
                Date date1 = cal1.getTime();
                doc.LastStepTime=date1;
                doc.ActionSet=cursor.getInt(10);
                doc.Catalog=cursor.getInt(11);
            }
            cursor.close();
            this.close();
        }
        return doc;
    }

    /**
     * True if this user already holds a row with this id. Only the cursor's row count is used.
     */
    public boolean exist(String documentId,String UserId) {
        boolean found = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db.rawQuery(
                    "select _id from Document where UserId=? and DocumentId=?", new String[]{UserId,documentId});
            if (cursor.getCount() > 0) {
                found = true;
            }
            cursor.close();
            this.close();
        }
        return found;
    }

    /**
     * count(*) returns exactly one row, which moveToLast reaches.
     */
    public long getCount(String UserId) {
        long found = 0;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            Cursor cursor = db.rawQuery("select count(*) as ct from Document where UserId=?",new String[]{UserId});

            if (cursor.moveToLast()) {
                found = cursor.getLong(0);
            }

            cursor.close();
            this.close();
        }
        return found;
    }

    /**
     * Upserts the list from its last element back to the first. Each exist, update and create
     * opens its own database session, so a failure midway leaves the earlier items written. Always
     * returns true.
     */
    public boolean updateData(ArrayList<Document> list, String UserId) {
        Log.d("updateData.list.size())", String.valueOf(list.size()));
        for (int i = list.size()-1; i >=0; i--) {
            Document doc = list.get(i);
            if (exist(doc.DocumentId,UserId)) {
                update(doc,UserId);
            } else {
                create(doc,UserId);
            }
        }
        // Over 100 rows, clear(99) cuts the table down to the 100 newest by CreateDate. With 101
        // rows, the 100th newest sets the cut-off and the single older row is removed.
        if (getCount(UserId) > 100) {

            clear(99,UserId);
        }
        return true;
    }


    /**
     * Inserts one row and returns its rowid, or -1 on failure. CreateDate and LastStepTime must be
     * non-null because getTime runs before the lock is taken.
     */
    public long create(Document doc,String UserId) {

        ContentValues values = new ContentValues();
        values.put("DocumentId", doc.DocumentId);
        values.put("FlowId", doc.FlowId);
        values.put("FlowName", doc.FlowName);
        values.put("Title", doc.Title);
        values.put("Creator", doc.Creator);
        values.put("CreatorName", doc.CreatorName);
        values.put("CreateDate", doc.CreateDate.getTime());

        values.put("StepId", doc.StepId);
        values.put("LastStepTime", doc.LastStepTime.getTime());
        values.put("ActionSet", doc.ActionSet);
        values.put("Catalog", doc.Catalog);
        values.put("UserId", UserId);


        long rowid = -1;
        synchronized (locker) {
            SQLiteDatabase database = this.openDB();
            try {
                // insert itself returns -1 when the row cannot be written. The catch blocks handle
                // errors that are thrown, which leave rowid at -1.
                rowid = database.insert(TB_DOCUMENT, null, values);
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
     * Rewrites every column of the row matching both DocumentId and UserId. Returns true only when
     * at least one row changed.
     */
    public boolean update(Document doc,String UserId)

    {

        ContentValues values = new ContentValues();
        values.put("DocumentId", doc.DocumentId);
        values.put("FlowId", doc.FlowId);
        values.put("FlowName", doc.FlowName);
        values.put("Title", doc.Title);
        values.put("Creator", doc.Creator);
        values.put("CreatorName", doc.CreatorName);
        values.put("CreateDate", doc.CreateDate.getTime());

        values.put("StepId", doc.StepId);
        values.put("LastStepTime", doc.LastStepTime.getTime());
        values.put("ActionSet", doc.ActionSet);
        values.put("Catalog", doc.Catalog);
        values.put("UserId", UserId);

        boolean result = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            try {

                // Because UserId is part of the where clause, another user's row with the same
                // DocumentId is not touched.
                int rows = db.update(TB_DOCUMENT, values, "DocumentId=? and UserId=?", new String[]{doc.DocumentId,UserId});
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

                // A limit above 0 trims only this user's rows. Zero or a negative limit deletes
                // every row in the table, for all users.
                if (limit > 0) {

                    // keeps only the newest rows, deleting those older than the row at position "limit"
                    String sql = "delete from Document where UserId=? and CreateDate < (select CreateDate from Document where UserId=? order by CreateDate desc  limit ?,1)";

                    // The strict "<" keeps rows tied with the cut-off date. If the user has limit
                    // rows or fewer, the subquery gives no row, the comparison is null and nothing
                    // is deleted.
                    db.execSQL(sql, new String[]{UserId, UserId, String.valueOf(limit)});
                } else {
                    db.execSQL("delete from Document");
                }
                // true means no exception was thrown, not that any rows were removed.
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

    /**
     * Removes all of this user's documents in one catalog. Returns true unless the statement
     * throws, even when nothing matched.
     */
    public boolean deleteByCid(int Catalog, String UserId) {
        boolean result = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            try {

                String sql = "delete from Document where UserId=? and Catalog=?";
                db.execSQL(sql, new String[]{UserId, String.valueOf(Catalog)});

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

    /**
     * Removes this user's row with the given DocumentId. documentId passes through String.valueOf,
     * so a null id is bound as the text "null". Returns true unless the statement throws.
     */
    public boolean deleteByDocId(String UserId, String documentId) {
        boolean result = false;
        synchronized (locker) {
            SQLiteDatabase db = this.openDB();
            try {

                String sql = "delete from Document where DocumentId=? and UserId=?";
                db.execSQL(sql, new String[]{String.valueOf(documentId),UserId});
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
