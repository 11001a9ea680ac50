/*
 * Draws an extra mark to the right of centre on a button: an alternate text string, or an icon
 * bitmap when that text is null or empty. Both come from custom XML attributes read in the
 * constructor. Either can be replaced later through setIcon or setAltText, and onDraw paints the
 * mark before the normal button content.
 */
package com.valmefen.gyoa.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.valmefen.gyoa.android.R;

public class NumberButton extends Button {

	private final String namespace = "http://www.gyip.net/gyipoaui";

	private int resourceId = 0;

	private Bitmap bitmap;
	
	private CharSequence AltText;
	
	private Paint AltPaint;

	public NumberButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.setClickable(true);
		// Falls back to tw_dialpad_voice_mail when the layout omits the icon attribute; attrs must
		// be non-null because it is dereferenced here.
		resourceId = attrs.getAttributeResourceValue(namespace, "icon",R.drawable.tw_dialpad_voice_mail);
		bitmap = BitmapFactory.decodeResource(getResources(), resourceId);
		AltText = attrs.getAttributeValue(namespace, "AltText");
		Resources resources = context.getResources();
		Paint textPaint = new Paint();
        textPaint.setTextSize(resources.getDimension(R.dimen.phone_number_icon_padding_right));
        textPaint.setColor(resources.getColor(R.color.font_gray));
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        textPaint.setTextAlign(Paint.Align.CENTER);
        AltPaint = textPaint;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if(AltText!=null&&!AltText.equals(""))
		{
			String AltString = AltText.toString();
			// Integer arithmetic puts the mark a third of the way from the centre towards the
			// right padding, e.g. width 120 and right padding 30 give 60 + 30/3 = 70; the text is
			// centred on that x, while the icon's left edge starts there.
			float x = getWidth() / 2 + (getWidth() / 2 - getPaddingRight())*1/3;
	        float y = getBaseline();
	        canvas.drawText(AltString, x, y, AltPaint);
		}
		else
		{
			canvas.drawBitmap(
	                this.bitmap,
	                getWidth() / 2 + (getWidth() / 2
	                        - getPaddingRight())*1/3,
	                getBaseline() - bitmap.getHeight(), // bottom of the icon sits on the text baseline
	                null);
		}
		// Called last, so the button's own text and background drawing appear on top of the mark.
		super.onDraw(canvas);
	}

	public void setIcon(Bitmap bitmap) {
		this.bitmap = bitmap;
		invalidate();
	}

	public void setIcon(int id) {
		this.bitmap = BitmapFactory.decodeResource(getResources(), id);
		invalidate();
	}
	
	/**
	 * Unlike setIcon this does not call invalidate, so the new text appears only on the next
	 * redraw.
	 */
	public void setAltText(String text)
	{
		AltText = text;
	}
}
