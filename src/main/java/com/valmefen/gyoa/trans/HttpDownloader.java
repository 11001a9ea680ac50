/*
 * Fetches content from a URL in three ways. download returns the body as text. downFile saves a
 * stream to a file through FileUtils and reports 0 or -1. downLoadfile copies a stream in
 * 1024-byte chunks while updating a progress notification. getInputStreamFromURL and getFileLength
 * are the connection helpers that the first two build on.
 */
package com.valmefen.gyoa.trans;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.valmefen.gyoa.android.Utility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class HttpDownloader {
	private URL url = null;
	/**
	 * Lines are joined without separators, so lines "a" and "b" come back as "ab". On any failure
	 * the text read so far is returned, which may be empty.
	 */
	public String download(String urlStr) {
		StringBuffer sb = new StringBuffer();
		String line = null;
		BufferedReader buffer = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			buffer = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			while ((line = buffer.readLine()) != null) {
				sb.append(line);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (buffer != null) buffer.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return sb.toString();
	}
	
	/**
	 * Returns 0 when the file is written, and -1 when write2SDFromInput returns null or any
	 * exception is thrown.
	 */
	public int downFile(String urlStr, String path, String fileName) {
		int rtn = 0;
		Log.i("", "downfile.urlstr="+urlStr);
		Log.i("", "downfile.path="+path);
		Log.i("", "downfile.fileName="+fileName);
		InputStream in = null;
		try {
			FileUtils fileUtils = new FileUtils();
			if (fileUtils.isFileExist(path + fileName)) fileUtils.delFile(fileName);
			in = getInputStreamFromURL(urlStr); 
			// in is null when the connection failed, because getInputStreamFromURL logs the error
			// and returns null rather than throwing.
			File file = fileUtils.write2SDFromInput(path, fileName, in); 
			if (file == null) {
				rtn = -1;
			}
		} catch (Exception e) {
			e.printStackTrace();
			rtn = -1;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return rtn;
	}
	
	/**
	 * Returns the Content-Length value, or -1 when it is unknown. The connection is opened, but no
	 * body is read.
	 */
	public static long getFileLength(URL url) throws Exception  {
		URLConnection con = url.openConnection();
		long size = con.getContentLength(); 
		return size;
	} 
	
	//下载文件并在通知栏显示进度
	public int downLoadfile(Context context,String url,String savePath,String filename,String title) throws IOException
	{
		Utility.println(url);
		URL myURL = new URL(url);
		URLConnection conn = myURL.openConnection();
		conn.connect();
		InputStream is = conn.getInputStream();
		// getContentLength gives -1 when the size is unknown. The download still goes ahead after
		// the toast, and the notification is passed that size.
		int fileSize = conn.getContentLength();
		Utility.println("fileSize:"+fileSize);
		if(fileSize<=0)
		{
			Utility.showToast(context,"无法得到文件大小",Toast.LENGTH_LONG);
		}
		if (is == null) {
			throw new RuntimeException("stream is null");
		}
		FileUtils fileUtils = new FileUtils();
		fileUtils.createSDDir(savePath);
		File file1 = fileUtils.createSDFile(savePath+filename);
		FileOutputStream fos = new FileOutputStream(file1);
		int numread;
		byte buf[] = new byte[1024];
		int downLoadFileSize = 0;
	    // Progress is shown at 0, then after each chunk of up to 1024 bytes, and once more at end
	    // of stream. For example, a 2500-byte file gives updates at 1024, 2048 and 2500, then 2500
	    // again.
	    Utility.showDownloadNotifycation(context,fileSize,0,title,file1);
			while (true)
			{
				numread = is.read(buf);
				if (numread == -1) 
			    {  			    	
					Utility.showDownloadNotifycation(context,fileSize,downLoadFileSize,title,file1);
			        break;
			    }
			    fos.write(buf, 0, numread);
			    downLoadFileSize += numread; 
			    Utility.showDownloadNotifycation(context,fileSize,downLoadFileSize,title,file1);
			}
			// The streams are closed only after the copy loop finishes. Errors while closing are
			// logged, not rethrown.
			try 
			{
			    fos.close();
			    is.close();
			}
			catch (java.lang.Exception ex)
			{
			    Log.e("tag", "error: " + ex.getMessage(), ex);
			}
		// Returns 0 once the stream ends, which the callers show as saved. I/O errors reach the
		// caller as exceptions.
		return 0;
	}
	
	/**
	 * Returns null when the URL is malformed or the connection fails; both cases are only logged.
	 */
	public InputStream getInputStreamFromURL(String urlStr){
		InputStream inputStream = null;
		try {
			url = new URL(urlStr);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			inputStream = urlConn.getInputStream();
			
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return inputStream;
	}
	
}
