/*
 * Defines the app's local SQLite database, gyoa.db, at schema version 24 through SQLiteOpenHelper.
 * onCreate builds four tables (Employee, News, Document and DocEx) with their lookup indexes.
 * onUpgrade drops all four tables and calls onCreate again, so any version increase discards every
 * cached row. Subclasses such as DBNews call openDB, run one query or write, and then call close.
 * They do this inside a synchronized block on the static locker, which all instances of every
 * subclass share, so database work from different helpers runs one at a time.
 */
package com.valmefen.gyoa.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DBFactory extends SQLiteOpenHelper {
	private static final String DataBase_Name = "gyoa.db";  //数据库名
	/**
	 * Zero-length array used only as a monitor. Because it is static, one lock covers every
	 * DBFactory subclass and instance.
	 */
	protected static byte[] locker = new byte[0];// 锁
	
	public DBFactory(Context context) 
    {
		//数据库名 
		//版本号24
		super(context, DataBase_Name, null, 24);        
    }
 
    @Override
    public void onCreate(SQLiteDatabase db)
    {
    	//人员表
    	String strSql = "CREATE TABLE Employee (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    					"UserId NVARCHAR(32) not null, " +	//用户id
    					"RealName NVARCHAR(32) not null, " +	//真实姓名
    					"OrganId NVARCHAR(32), " +	//机构id
    					"OrganName NVARCHAR(128), " +	//机构名
    					"DeptId NVARCHAR(32), " +	//部门id
    					"DeptName NVARCHAR(64), " +	//部门Name
    					"PostName NVARCHAR(64), " +	//岗位名
    					"MobilePhone NVARCHAR(32), " +	//移动电话
    					"OfficePhone NVARCHAR(32), " +	//办公电话
    					"Fax NVARCHAR(32), " +	//传真
    					"Address NVARCHAR(128), " +	//地址
    					"HomePhone NVARCHAR(32), " +	//家庭电话
    					"Email NVARCHAR(32), " +	//电子邮件
    					"[Index] NVARCHAR(1024), " +	//索引
    					"PeopleId INTEGER" +	//People表的外键
    	")";
    	// The Index column is written as [Index] because Index is an SQL keyword, so any query
    	// that names it needs the same brackets.
    	db.execSQL(strSql); 
    	strSql = 	"create index Employee_Index_1 on Employee(UserId);";
    	db.execSQL(strSql);   
    	strSql = 	"create index Employee_Index_2 on Employee(OrganId);";
    	db.execSQL(strSql);  
    	
    	//新闻表
    	strSql = "CREATE TABLE News (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	"NewsId NVARCHAR(32) not null, " +	//新闻Id
    	"NewsType NVARCHAR(2) not null, " +	//新闻类型
    	"Title NVARCHAR(126), " +	//标题
    	"Author NVARCHAR(32), " +	//作者
    	"PublishDate TimeStamp, " +	//发布日期
    	"Intro NVARCHAR(126), " +	//简介
    	"Readed NVARCHAR(4), " +	//是否已读
    	"UserId NVARCHAR(32), " +	//用户id
    	"Url NVARCHAR(126)" +	//新闻URL
    	")";
    	// DBNews writes PublishDate as epoch milliseconds (a long), and it sorts and prunes on
    	// that number.
    	db.execSQL(strSql); 
    	// DBNews looks up News rows by NewsId together with UserId, so this index narrows those
    	// lookups.
    	strSql = "create index News_Index_1 on News(NewsId);";
    	db.execSQL(strSql); 
    	
    	//公文表
    	strSql = "CREATE TABLE Document (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	"DocumentId NVARCHAR(32) not null, " +	//公文id
    	"FlowId NVARCHAR(32), " +	//流程id
    	"FlowName NVARCHAR(128), " +	//流程名
    	"Title NVARCHAR(256), " +	//标题
    	"Creator NVARCHAR(32), " +	//创建人id
    	"CreatorName NVARCHAR(32), " +	//创建人名称
    	"CreateDate TimeStamp, " +	//创建时间
    	"StepId NVARCHAR(64), " +	//活动步骤id
    	"LastStepTime TimeStamp, " +	//最后活动时间
    	"ActionSet INTEGER, " +	//行为集合
    	"UserId NVARCHAR(32), " +	//用户id
    	"Catalog INTEGER" +	//分类
    	")";
    	db.execSQL(strSql); 
    	strSql = "create index Document_Index_1 on Document(DocumentId);";
    	db.execSQL(strSql); 
    	
    	//阅读文档表
    	strSql = "CREATE TABLE DocEx (_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
    	"DocExId NVARCHAR(32) not null, " +	//文档id
    	"Title NVARCHAR(256), " +	//标题
    	"Creator NVARCHAR(32), " +	//创建人id
    	"CreatorName NVARCHAR(32), " +	//创建人名称
    	"CreateDate TimeStamp, " +	//创建时间
    	"Content NVARCHAR(512), " +	//文档内容
    	"Keyword NVARCHAR(256), " +	//关键字
    	"Total INTEGER, " +	//附件总数
    	"Recipients INTEGER, " +	//接收人数 
    	"UserId NVARCHAR(32), " +	//用户id
    	"IsReceive NVARCHAR(4)" +	//是否已读
    	")";
    	db.execSQL(strSql); 
    	strSql = "create index DocEx_Index_1 on DocEx(DocExId);";
    	db.execSQL(strSql); 
     
    	Log.d("QN", "onDBCreate ver:" + db.getVersion());
    }
    
	/**
	 * Runs for any stored version below 24 and migrates no data. IF EXISTS keeps the drops from
	 * failing when a table is absent, and the tables are then rebuilt empty.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {   
        String sql = "DROP TABLE IF EXISTS Employee";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS News";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS Document";
        db.execSQL(sql);
        sql = "DROP TABLE IF EXISTS DocEx";
        db.execSQL(sql);
 
        // Dropping a table also drops its indexes, so the create index statements in onCreate do
        // not collide with old ones.
        onCreate(db);
	}
	
	/**
	 * getReadableDatabase normally returns a writable connection, which is why DBNews also runs
	 * its inserts, updates and deletes through here. The helper keeps that one connection until
	 * close is called.
	 */
	public SQLiteDatabase openDB() {
		SQLiteDatabase db=this.getReadableDatabase();
		 
		return db;
	}
	
	/**
	 * Closes the helper's open connection; the next openDB call reopens it.
	 */
	@Override
	public void close() {
		super.close();
	}

}
