/*
 * Base class for request callbacks. Subclasses must implement onError, and the other callbacks do
 * nothing by default. The public callStop flag is set by Stop, read by isStop, and cleared again
 * by onStop.
 */
package com.valmefen.gyoa.trans;

import java.util.EventListener;

public abstract class ResponseHandler implements EventListener { 
	public boolean callStop = false;
	public abstract void onError(Object senderID,RequestPacket request,Exception exception);
	
	public void onReceive(Object senderID,RequestPacket request,String serverResponse) { }
    
    public void onReceive(Object senderID,RequestPacket request,byte[] serverResponse) { } 
    
    public void onTimeout(Object senderID,RequestPacket request) { }
    
    public void onArriveSlice(Object senderID,int totalSize,int sliceNo,int completed){}
    public void onArriveSlice(Object senderID,int totalSize,int sliceNo,int completed,byte[] slice,int len){} 
     
	public void Stop()
	{
		callStop = true;
	}
	public void onStop(Object senderID,RequestPacket request)
	{
		callStop = false;
	}
	public boolean isStop()
	{
		return callStop;
	}
}
