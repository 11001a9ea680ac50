/*
 * Supplies DocExch with the list of sent documents. initVariable points the base list at a static
 * list and sets DocExchTab.catalog to 2. buildRequest asks GetSendedDocExList for one page of 15
 * items, and bindListItem fills each row with the title, the sent icon and an intro line.
 */
package com.valmefen.gyoa.android;

import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;

import com.valmefen.gyoa.entity.DocEx;
import com.valmefen.gyoa.trans.RequestPacket;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class DocExSended extends DocExch implements View.OnClickListener {
	/**
	 * Static, so the loaded pages are shared by every instance of this screen.
	 */
	private static ArrayList<DocEx> docList = new ArrayList<DocEx>();

	@Override
	protected void initVariable() {
		super.docList = docList;
		DocExchTab.catalog = 2;
		tabResId = R.string.docexch_btnsended;
	}
	
	@Override
	protected RequestPacket buildRequest(int pageIndex) {
		RequestPacket request = new RequestPacket();
		request.serviceNameSpace = Utility.getServiceNameSpace(this);
		request.servicePath = "/DocExInterFace.asmx";
		request.action = "GetSendedDocExList";
		request.addArgument("authCode", Utility.getTicket(this).AuthCode);
		request.addArgument("pageIndex", pageIndex);
		request.addArgument("pageSize", 15);
		return request;
	}

	private BitmapDrawable iconDefault = null;
	
	@Override
	protected void bindListItem(DocEx item, com.valmefen.gyoa.android.DocExch.ViewHolder holder) {
		if(iconDefault == null)
			iconDefault = new BitmapDrawable(BitmapFactory.decodeResource(getResources(), R.drawable.icon_sended));
		holder.labTitle.setText(item.Title);
		holder.imgTag.setBackgroundDrawable(iconDefault);
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");  
		// The intro line gives the creation time, formatted as "yyyy-MM-dd HH:mm", followed by the
		// recipients and the total.
		holder.labIntro.setText(Utility.format(getString(R.string.docexch_sended_intro), dateFormat.format(item.CreateDate), item.Recipients, item.Total));
	}
}
