/*
 * Supplies DocExch with the list of the user's own documents. initVariable points the base list at
 * a static list and sets DocExchTab.catalog to 1. buildRequest asks GetMyDocExList for one page of
 * 15 items, and bindListItem fills each row, showing received items in black and others in red.
 */
package com.valmefen.gyoa.android;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import com.valmefen.gyoa.entity.DocEx;
import com.valmefen.gyoa.trans.RequestPacket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DocExMy extends DocExch {
	/**
	 * Static, so every instance of this screen shares the same loaded items.
	 */
	private static ArrayList<DocEx> docList = new ArrayList<DocEx>();

	@Override
	protected void initVariable() {
		super.docList = docList;
		DocExchTab.catalog = 1;
		tabResId = R.string.docexch_btnmyfile;
	}
	
	@Override
	protected RequestPacket buildRequest(int pageIndex) {
		RequestPacket request = new RequestPacket();
		request.serviceNameSpace = Utility.getServiceNameSpace(this);
		request.servicePath = "/DocExInterFace.asmx";
		request.action = "GetMyDocExList";
		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
		// isReceive is always sent as false for this list.
		request.addArgument("isReceive", false);
		request.addArgument("pageIndex", pageIndex);
		request.addArgument("pageSize", 15);
		return request;
	}
	
	private BitmapDrawable iconDefault = null;
	
	@Override
	protected void bindListItem(DocEx item, com.valmefen.gyoa.android.DocExch.ViewHolder holder) {
		
		if(iconDefault == null)
			iconDefault = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_myfile));
		holder.labTitle.setText(item.Title);
		holder.imgTag.setBackgroundDrawable(iconDefault);
		if(item.IsReceive)
			holder.labTitle.setTextColor(this.getResources().getColor(R.color.font_black));
		else
			holder.labTitle.setTextColor(this.getResources().getColor(R.color.font_red));
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		// The intro line combines the creator name and the creation time, formatted as "yyyy-MM-dd
		// HH:mm".
		holder.labIntro.setText(Utility.format(getString(R.string.docexch_myfile_intro), item.CreatorName, dateFormat.format(item.CreateDate)));
	}

}
