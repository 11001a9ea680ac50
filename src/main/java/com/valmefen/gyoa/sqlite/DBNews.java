/*
 * Caches news items per user in the News table. updateData takes a downloaded list, inserts or
 * updates each item by NewsId and UserId, and then trims the user's rows to the newest hundred.
 * getList, getNews, getCount and exist read those rows back. Each method takes the shared locker,
 * opens the database, runs its statement and closes the helper, so no connection is held between
 * calls. PublishDate is written as epoch milliseconds and Readed as a boolean, and the read
 * methods turn them back into a Date and a flag.
 */
package com.valmefen.gyoa.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.valmefen.gyoa.entity.News;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class DBNews extends DBFactory{
	private static final String TB_NEWS = "News";  
	
	public DBNews(Context context) {
		super(context);
	}
	
	/**
	 * Returns one page of the user's news, newest first. rowLower is the offset and pageSize the
	 * row count, so rowLower 20 with pageSize 10 gives the 21st to 30th newest. Rows with an empty
	 * NewsId or an empty Title are skipped, so a page can hold fewer than pageSize items.
	 */
	public ArrayList<News> getList(String UserId, int rowLower, int pageSize) {
		ArrayList<News> lists = new ArrayList<News>();
		synchronized(locker) {
			SQLiteDatabase db = openDB();			
			Cursor cursor = db.rawQuery("select _id,NewsId, NewsType, Title, Author, PublishDate, Intro, Readed, Url" +
								" from News" +
								" where UserId=?" +
								" order by PublishDate desc " + 
								" limit ?,?"
							, new String[] {UserId, String.valueOf(rowLower), String.valueOf(pageSize)});
			News news;
			Calendar cal;
			Date date;
			while (cursor.moveToNext()) {
				if (cursor.getString(1).length() > 0) {
					news = new News();
					news._id = cursor.getInt(0);
					news.NewsId = cursor.getString(1);
					news.NewsType = cursor.getString(2);
					news.Title = cursor.getString(3);
					news.Author = cursor.getString(4);
					news.Intro = cursor.getString(6);
					// The boolean written by create and update is stored as 1 or 0, so only 1
					// reads back as read.
					news.Readed = cursor.getInt(7) == 1;
					news.Url = cursor.getString(8);
					cal = Calendar.getInstance();
					// PublishDate holds epoch milliseconds. It is read as text and parsed with
					// Long.valueOf before the Date is built.
					cal.setTimeInMillis(Long.valueOf(cursor.getString(5))); 
					date = cal.getTime();
					news.PublishDate = date;  
					
					if (!news.Title.equals("")) {
						lists.add(news);
					}
				}
			}			
			cursor.close();			
			close();			
			
			return lists;
		}
		
	} 
	
	/**
	 * Returns the first row that matches both ids, or null when none does.
	 */
	public News getNews(String newsId, String UserId) {
		News news = null;
		synchronized(locker) {
			SQLiteDatabase db = openDB();	
			
			Cursor cursor = db.rawQuery("select _id,NewsId, NewsType, Title, Author, PublishDate, Intro, Readed, Url" +
										" from News" +
										" where newsId=? and UserId=?", new String[] {newsId, UserId});
			
			if (cursor.moveToNext()) {
				news = new News();
				news._id = cursor.getInt(0);
				news.NewsId = cursor.getString(1);
				news.NewsType = cursor.getString(2);
				news.Title = cursor.getString(3);
				news.Author = cursor.getString(4);
				// PublishDate is stored as milliseconds
				news.PublishDate = new Date(Long.valueOf(cursor.getString(5)));
				news.Intro = cursor.getString(6);
				news.Readed = cursor.getInt(7) == 1;
				news.Url = cursor.getString(8);
			}
			cursor.close();			
			close();		
		}
		
		return news;
		
	}
	
	/**
	 * True when at least one row has this NewsId for this user; updateData uses it to choose
	 * between update and create.
	 */
	public boolean exist(String newsId, String UserId) {
		boolean exists = false;
		synchronized(locker) {
			SQLiteDatabase db = openDB();	
			
			Cursor cursor = db.rawQuery("select _id from News where NewsId=? and UserId=?", new String[] {newsId, UserId});			
			if (cursor.getCount() > 0) exists = true;
			cursor.close();
			close();		
		}
		
		return exists;
	}
	
	public long getCount(String UserId) { 
		long rtn = 0;
		synchronized(locker) {
			SQLiteDatabase db = openDB();			
			Cursor cursor = db.rawQuery("select count(*) as ct from News where UserId=?", new String[] {UserId});			
			// count(*) without GROUP BY yields exactly one row, so moveToLast lands on it.
			if (cursor.moveToLast()) {
				rtn = cursor.getLong(0);
			}
			cursor.close();
			close();		
		}

		return rtn;

	} 
	
	/**
	 * Walks the list from its last element to its first. Each item costs separate exist and
	 * update-or-create calls, and each of those opens and closes the database. The method returns
	 * true in every case, because failures inside create or update only print stack traces.
	 */
	public boolean updateData(ArrayList<News> list, String UserId) {
		Log.d("updateData.list.size())", String.valueOf(list.size()));
		News news;
		for (int i = list.size()-1; i >= 0; i--) {
			news = list.get(i);
			Log.d("list.get(i)", news.NewsId);
			if (exist(news.NewsId, UserId)) {
				update(news, UserId);
			} else {
				create(news, UserId);
			}
		}
		// Example: with 105 rows, clear(99) deletes the rows older than the 100th newest and
		// leaves 100. More than 100 remain if several rows share that PublishDate.
		if (getCount(UserId) > 100) clear(99, UserId);
		return true;
	}
	
	/**
	 * Returns the new row id, or -1 on failure. insert itself returns -1 on error, and the catch
	 * blocks leave the initial -1 in place.
	 */
	public long create(News news, String UserId) {
		long rtn = -1;
		ContentValues values = new ContentValues();  
		values.put("NewsId", news.NewsId);
		values.put("NewsType", news.NewsType);
		values.put("Title", news.Title);
		values.put("Author", news.Author);
		values.put("PublishDate", news.PublishDate.getTime()); 
		values.put("Intro", news.Intro);
		values.put("Readed", news.Readed);
		values.put("Url", news.Url);
		values.put("UserId", UserId);
		 
		synchronized(locker) {
			SQLiteDatabase database = openDB();
			try {
				rtn = database.insert(TB_NEWS, null, values);
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) { 
				e.printStackTrace();
			} finally {
				close();
			}
		}
		
		return rtn;
		
	}
	
	/**
	 * Rewrites every column except NewsId in the rows that match NewsId and UserId. Returns true
	 * when at least one row changed.
	 */
	public boolean update(News news, String UserId) {  
		boolean rtn = false;
		//执行更新
		ContentValues values = new ContentValues();  
		values.put("NewsType", news.NewsType);
		values.put("Title", news.Title);
		values.put("Author", news.Author);
		values.put("PublishDate", news.PublishDate.getTime()); 
		values.put("Intro", news.Intro);
		values.put("Readed", news.Readed);
		values.put("Url", news.Url);
		values.put("UserId", UserId);
		 
		SQLiteDatabase db = openDB(); 
		synchronized(locker)
		{
			try {
				int count = db.update(TB_NEWS, values, "NewsId=? and UserId=?", new String[] {news.NewsId, UserId});
				
			    if (count>0) rtn = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) { 
				e.printStackTrace();
			} finally {
				close();
			}
		}
		
		return rtn;
	}
	/*
	 * limit，如果在库中存放的数据高于这个值，则删除里较老之前的数据
	 */
	public boolean clear(int limit, String UserId) {
		boolean rtn = false;
		synchronized(locker) {
			SQLiteDatabase db = openDB();
			try {
			    if (limit > 0) {
			    	// The subquery picks the PublishDate at offset limit in newest-first order,
			    	// and rows strictly older than it are removed. When the user has limit or
			    	// fewer rows, the subquery is empty, the comparison is NULL, and nothing is
			    	// deleted.
			    	db.execSQL("delete from News where UserId=? and PublishDate < " +
	    							"(select PublishDate from News where UserId=? order by PublishDate desc " + 
	    							" limit ?,1)", new String[] {UserId, UserId, String.valueOf(limit)});
				} else {
					// With limit 0 or below, every row in the table is deleted for all users, not
					// only for UserId.
					db.execSQL("delete from News");
				}
			    	
			    // True means the statement ran, even if it deleted no rows.
			    rtn = true;
			} catch (SQLiteException e) {
				e.printStackTrace();
			} catch (SQLException e) { 
				e.printStackTrace();
			} finally { 
				close();
			}
		}
		
		return rtn;
	}
	
	

}
