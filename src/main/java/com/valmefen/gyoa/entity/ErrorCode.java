/*
 * Translates a two-character server error code into an Android string resource id, using a static
 * table filled once at class load and falling back to a generic server-error string for any code
 * not in the table.
 */
package com.valmefen.gyoa.entity;

import com.valmefen.gyoa.android.R;

import java.util.HashMap;

public class ErrorCode {
	private static HashMap<String, Integer> defaultCode = new HashMap<String, Integer>();
	
	static {
		defaultCode.put("00", R.string.Error_Code_00);
        defaultCode.put("01", R.string.Error_Code_01);
        defaultCode.put("21", R.string.Error_Code_21);
        defaultCode.put("22", R.string.Error_Code_22);
        defaultCode.put("31", R.string.Error_Code_31);
        defaultCode.put("41", R.string.Error_Code_41);
        defaultCode.put("99", R.string.Error_Code_99);
	}
	
	public static int getError(String code) {
		if (defaultCode.containsKey(code)) {
			return defaultCode.get(code);
		}
		return R.string.alert_ServerErr;
	}
}
