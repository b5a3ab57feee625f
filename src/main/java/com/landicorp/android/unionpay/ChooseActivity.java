/*
 * Shows a titled list of options split from a pipe-separated text parameter, and the user picks
 * one by touch or by a mapped hardware key. A pick stores the matching pipe-separated result, or
 * the row index when the result list is shorter, under the context key named by output, and then
 * calls next(). Home, Back and Clear quit the step instead. The keys, texts and results arrays
 * line up by index and are built in onCreate.
 */
package com.landicorp.android.unionpay;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.landicorp.android.eptapi.utils.Log;
import com.landicorp.android.unionpay.base.BaseStepActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChooseActivity extends BaseStepActivity {
	/**
	 * Key codes resolved from the key names, in the same order as texts; -1 marks a name that
	 * KeyEvent does not define.
	 */
	private int[] keys;
	private String text;
	private String key;
	private String result;
	private String[] texts;
	private String[] results;
	private ListView listView;
	private String output;
	private String title;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.choose);
		// text, key, result, output and title are never assigned in this class, so they are read
		// only after this call.
		grantParametersFromContext();
		if (text != null) {
			// The regex [|] matches a literal pipe, so "Sale|Void" gives two rows.
			texts = text.split("[|]");
		} else {
			texts = new String[0];
		}
		if (key != null) {
			String[] tmp = key.split("[|]");
			keys = new int[tmp.length];
			addKeys(tmp);
		} else {
			keys = new int[0];
		}
		if (result != null) {
			results = result.split("[|]");
		} else {
			results = new String[0];
		}
		if (title == null) {
			title = getTransactionContext().getAttribute("name");
		}
		((TextView) findViewById(R.id.text_title)).setText(title);
		listView = (ListView) findViewById(R.id.listView_choose);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
				choose(position);
			}
		});
		List<Map<String, Object>> data = new ArrayList<Map<String, Object>>();
		for (int i = 0; i < texts.length; i++) {
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("text", texts[i]);
			data.add(item);
			Log.d("text" + i, texts[i]);
		}
		SimpleAdapter adapter = new SimpleAdapter(this, data, R.layout.choose_row, new String[] { "text" },
				new int[] { R.id.textView_chooseRow });
		listView.setAdapter(adapter);
	}

	private void choose(int choose) {
		if (choose < 0 || choose >= texts.length) {
			return;
		}
		if (output != null) {
			// Example: with results "X|Y", picking the third row (index 2) stores "2".
			if (choose >= results.length) {
				getTransactionContext().setValue(output, String.valueOf(choose));
			} else {
				getTransactionContext().setValue(output, results[choose]);
			}
		}
		next();
	}

	private void addKeys(String[] array) {
		for (int i = 0; i < array.length; i++) {
			try {
				// A name such as "1" resolves to the public static field KEYCODE_1; an unknown
				// name throws, and that slot is stored as -1.
				Field field = KeyEvent.class.getField("KEYCODE_" + array[i]);
				keys[i] = field.getInt(null);
			} catch (Exception e) {
				keys[i] = -1;
			}
		}
	}

	private int findKey(int keyCode) {
		// Returns the first matching slot, so a repeated key name only ever selects the earlier
		// row.
		for (int i = 0; i < keys.length; i++) {
			if (keys[i] == keyCode) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onAttachedToWindow() {
		getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
		super.onAttachedToWindow();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_HOME:
		case KeyEvent.KEYCODE_BACK:
		case KeyEvent.KEYCODE_CLEAR:
			quit();
			break;
		default:
			int index = findKey(keyCode);
			if (index >= 0) {
				// choose ignores an index past the last text row, but the key is still consumed.
				choose(index);
				break;
			}
			return super.onKeyDown(keyCode, event);
		}
		return true;
	}
}
