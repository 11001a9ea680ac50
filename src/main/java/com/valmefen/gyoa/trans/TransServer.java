/*
 * Sends SOAP requests over HTTP POST and streams file downloads, reporting every outcome through a
 * ResponseHandler instead of return values or thrown exceptions. request uses buildSoapBody, which
 * escapes values with escapeXml, to wrap the packet's action and arguments in a SOAP envelope. It
 * posts that to the stored server address plus the packet's path, and passes the body text to
 * onReceive only on status 200. Download reads a URL in 2048-byte slices, handing each to
 * onArriveSlice, and ends by calling onReceive, onError or onStop. Both methods block the calling
 * thread until the exchange finishes.
 */
package com.valmefen.gyoa.trans;

import com.valmefen.gyoa.android.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class TransServer {
	public static final int CONNECTION_TIMEOUT = 30000;
	private String serverAddress;
	/**
	 * Used for the Content-Type header, for encoding the request body and for decoding the
	 * response body.
	 */
	public static final String CHARSET = "GBK";
	public static final int SO_TIMEOUT = 30000;

	public TransServer(String serverAddr)
	{
		serverAddress = serverAddr;
	}
	public TransServer()
	{
	}
	public void request(RequestPacket request,ResponseHandler listener)
	{
		String requestInfo= "<?xml version=\"1.0\" encoding=\"utf-8\"?>"+
			"<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>" +
			buildSoapBody(request.serviceNameSpace,request.action,request.arguments)+
			"</soap:Body></soap:Envelope>";
		String RequestURL = "http://"+serverAddress+request.servicePath; 
		HttpPost httpRequest =new HttpPost(RequestURL);
		httpRequest.setHeader("Content-Type", "text/xml; charset="+CHARSET);
		if(Utility.debug)
		{
			System.out.println("Request("+RequestURL);
			System.out.println("Request("+Thread.currentThread().getId()+"):"+requestInfo);
		}
		try
		{
			HttpParams httpParameters = new BasicHttpParams();
			// Both values are in milliseconds, so connecting and each wait for response data may
			// each take up to 30 s before an exception reaches the catch blocks below.
			HttpConnectionParams.setConnectionTimeout(httpParameters, CONNECTION_TIMEOUT);
			HttpConnectionParams.setSoTimeout(httpParameters, SO_TIMEOUT);
			HttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpResponse httpResponse;
			System.out.println("@@@@1111");
			// Encoding with CHARSET keeps the request bytes consistent with the charset named in
			// the Content-Type header.
			StringEntity reqEntity = new StringEntity(requestInfo, CHARSET);
			httpRequest.setEntity(reqEntity);
			httpResponse = httpClient.execute(httpRequest);
			System.out.println("@@@@2222");
			String str = String.valueOf(httpResponse.getStatusLine().getStatusCode());
			System.out.println(str);
			// Any status other than 200, including other 2xx codes, goes to onError as a
			// ServerException, and the response body is not read.
			if(httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK)
			{
				String strResult = EntityUtils.toString(httpResponse.getEntity(),CHARSET);
				System.out.println("@@@@333");
				if(Utility.debug)
				{
					System.out.println("Response("+Thread.currentThread().getId()+"):"+strResult);
				}
				listener.onReceive(this,request,strResult);
			}
			else
			{
				System.out.println("@@@@4444");
				listener.onError(this,request,new ServerException("Server error code: "+ httpResponse.getStatusLine().getStatusCode()));
				System.out.println("Server error code ttt : "+ httpResponse.getStatusLine().getStatusCode());
			}
		}
		catch(SocketTimeoutException e) {
			e.printStackTrace();
			listener.onError(this,request,e);
		} 
		catch (Exception e) 
		{
			e.printStackTrace();
			listener.onError(this,request,e);
		} 
	}
	
	/**
	 * Builds <action xmlns="ns"> with one child element per argument; for example, action Login
	 * with user=a&b gives <Login xmlns="ns"><user>a&amp;b</user></Login>. Element order follows
	 * HashMap iteration, not insertion order. A null argument value throws NullPointerException at
	 * toString, which request catches and reports through onError.
	 */
	private String buildSoapBody(String serviceNameSpace, String action,HashMap<String, Object> arguments) {
		StringBuilder xmlBodyRequest = new StringBuilder( "<"+ action + " xmlns=\""+ serviceNameSpace + "\">");
		for(String argname:arguments.keySet())
		{
			xmlBodyRequest.append("<"+argname+">" + escapeXml(arguments.get(argname).toString()) + "</"+argname+">");
		}
		xmlBodyRequest.append("</" + action + ">");
		return xmlBodyRequest.toString();
	}
	
	/**
	 * Replaces the five XML special characters with entities and copies all others unchanged, so
	 * a<"b"> becomes a&lt;&quot;b&quot;&gt;; the output is never shorter than the input.
	 */
	private static String escapeXml(String text) {
		StringBuilder escaped = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '&': escaped.append("&amp;"); break;
				case '<': escaped.append("&lt;"); break;
				case '>': escaped.append("&gt;"); break;
				case '"': escaped.append("&quot;"); break;
				case '\'': escaped.append("&apos;"); break;
				default: escaped.append(c);
			}
		}
		return escaped.toString();
	}
	
	public void Download(String url,ResponseHandler listener)
	{
		InputStream input = null;
        try 
        {
			URL resUrl = new URL(url);
			URLConnection conn = resUrl.openConnection();
			conn.setConnectTimeout(10000);
			conn.connect();
			input = conn.getInputStream();
			int completeSize=0;
			// getContentLength returns -1 when the server sends no length, and in that case the
			// end-of-stream check below always reports success.
			int totleSize = conn.getContentLength();
			int count=0;
			//读取大文件
            byte buffer[] = new byte[2048];
            while (true)
            {
                int numRead = input.read(buffer);
                if (numRead < 0)
                {
                	// Ending with fewer bytes than announced means the connection closed early; on
                	// success onReceive gets the announced total as text, e.g. "40960".
                	if(completeSize>=totleSize)
                	{
                		listener.onReceive(this, null, String.valueOf(totleSize));
                	}
                	else
                	{
                		listener.onError(this, null, new IOException("Connection closed at " + completeSize + " of " + totleSize));
                	}
                    break;
                }
                // The stop flag is checked only after a read returns, so the slice just read is
                // not delivered and a stop waits for that read to finish.
                if(listener.callStop)
                {
                	input.close();
   				    listener.onStop(this,null);
   				    break;
                }
                if(numRead!=0){
                	completeSize += numRead;  
                	count++;
	                // The next read overwrites buffer, so the listener must copy or consume its
	                // first numRead bytes before returning; count is the 1-based slice number.
	                listener.onArriveSlice(this, totleSize, count, completeSize, buffer, numRead);
                }
            }
        } 
        catch (MalformedURLException e)
        {
            e.printStackTrace();
            listener.onError(this,null,e);
        }
        catch (IOException e2)
        {
        	e2.printStackTrace();
        	listener.onError(this,null,e2);
        }
        finally{
	        try 
	        { 
	        	if (input != null) 
	        	{
	            input.close(); 
	        	}
	        }  
	        catch (IOException e) 
	        { 
	           e.printStackTrace(); 
	        } 
        }
	}	
}
