/*
 * Checks the app's resources with Robolectric, using a plain Application in place of the app's
 * own. One test parses each layout in LAYOUTS for its element tags by id. It inflates the layout
 * when every tag names a class that loads, and checks each wanted view against the inflated tree,
 * or else against the tag names. The other test scans src/main/java for R.type.name references,
 * adds names used only from XML or custom views, and checks that each resolves to a resource of
 * that type and name and loads.
 */
package com.landicorp.android.unionpay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AnimationUtils;

/**
 * The layouts the app sets or inflates hold the views it looks up, of the types it casts them to,
 * and every R field that the code names resolves to a resource of that name with R.java's id.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ResourcesTest {

	/**
	 * The full class name of the input view is used, because viewClass only adds android packages
	 * to names with no dot.
	 */
	private static final String IV = "com.landicorp.android.unionpay.base.InputView";
	private static final String PAGER = "android.support.v4.view.ViewPager";
	/**
	 * Shared by custom_dialog and sign_dialog, which must both hold the same ids.
	 */
	private static final String DIALOG = "textview_info:TextView inputview0:" + IV + " inputview1:" + IV
			+ " inputview2:" + IV + " progress_wait:ProgressBar button_ok:Button button_cancel:Button";
	/**
	 * The leading "!" entry requires the root element of each menu item layout to be a
	 * RelativeLayout.
	 */
	private static final String MENU_ITEM = "!RelativeLayout item_image:ImageView item_text:TextView";
	private static final String LIST_ITEM = "item_label:TextView item_value:TextView";

	/** layout -> "id:Type ..." as the code looks them up; "!Type" is the type the root must have. */
	private static final String[][] LAYOUTS = {
			{ "splash_layout", "tv_init:TextView" },
			{ "login", "inputview_oper:" + IV + " inputview_password:" + IV + " button_ok:Button button_cancel:Button" },
			{ "main", "menu_pager:" + PAGER + " image_printer:ImageView imageview_0:ImageView imageview_1:ImageView"
					+ " imageview_2:ImageView tv_level_0:TextView tv_level_1:TextView tv_level_2:TextView" },
			{ "menu_page", "menu:GridView" },
			{ "menu_item", MENU_ITEM },
			{ "sub_menu_item", MENU_ITEM },
			{ "setup_menu", "menu_pager:" + PAGER + " hintPointGroup:LinearLayout" },
			{ "setup_menu_page", "menu:GridView" },
			{ "setup_menu_item", MENU_ITEM },
			{ "custom_dialog", DIALOG },
			{ "sign_dialog", DIALOG },
			{ "lock_dialog", "text_info_0:TextView" },
			{ "choose", "text_title:TextView listView_choose:ListView" },
			{ "choose_row", "textView_chooseRow:TextView" },
			{ "progress", "text_title:TextView text_info:TextView text_info2:TextView show_time:TextView" },
			{ "custom_input", "text_title:TextView text_hint:TextView text_hint_bottom:TextView input_view:" + IV
					+ " button_ok:View button_cancel:View" },
			{ "input_amount", "text_title:TextView text_hint0:TextView text_hint1:TextView input_view:" + IV
					+ " button_ok:View button_cancel:View" },
			{ "input_card", "text_title:TextView text_hint0:TextView text_hint1:TextView input_view:" + IV
					+ " button_ok:Button button_cancel:Button" },
			{ "input_display_amount", "text_title:TextView text_hint:TextView input_display:" + IV
					+ " input_input:" + IV + " button_ok:View" },
			{ "input_manager_pwd", "input_view:" + IV + " button_ok:Button button_cancel:Button textview_transname:TextView" },
			{ "input_recharge_amount", "text_title:TextView text_info_0:TextView text_info_1:TextView"
					+ " text_info_2:TextView button_ok:Button button_cancel:Button" },
			{ "simple_info", "text_title:TextView text_info:TextView button_ok:Button button_cancel:Button" },
			{ "card_holder_info", "text_title:TextView text_check_type:TextView text_holder_info:TextView"
					+ " button_right:Button button_error:Button button_cancel:Button" },
			{ "adjust_info", "textview_trans_name:TextView textview_trace:TextView textview_time:TextView"
					+ " textview_reference:TextView textview_amount:TextView textview_pan:TextView"
					+ " button_ok:Button button_cancel:Button" },
			{ "trans_info", "textview_trans_name:TextView textview_cardno:TextView textview_amount:TextView"
					+ " textview_check_num:TextView textview_reference:TextView button_ok:Button button_back:Button" },
			{ "show_amount", "show_amount_text:TextView show_card_out:TextView text_title:TextView button_ok:Button" },
			{ "emv_error", "text_error:TextView listView_emvInfo:ListView button_print:View button_ok:Button" },
			{ "draw", "tv_transcode:TextView handwriteview:com.landicorp.android.unionpay.PaintView"
					+ " tablet_clear:Button tablet_ok:Button tv_timeout:TextView" },
			{ "print_info", "info_text:TextView scroll_view:View" },
			{ "screen_saver", "tv_input_card:TextView splash_textView_time:TextView program_version:TextView" },
			{ "init_printer", "info_text:TextView" },
			{ "trans_detail", "listview_detail:ListView tv_transname:TextView layout_button_page:LinearLayout"
					+ " layout_listview:LinearLayout textview_current_id:TextView button_firstpage:Button"
					+ " button_prepage:Button button_nextpage:Button button_lastpage:Button" },
			{ "info_list_item", LIST_ITEM },
			{ "eclog_list_item", LIST_ITEM },
			{ "total_list_item", LIST_ITEM },
			{ "version", "listview_detail:ListView" },
			{ "common_setup", "layout_left:LinearLayout layout_right:LinearLayout layout_items:LinearLayout"
					+ " setup_title:TextView setup_save:Button setup_cancel:Button gridview:GridView" },
			{ "set_para_item", "item_image:ImageView" },
			{ "download_item", "item_image:ImageView" },
			{ "set_normal_layout", "layout:LinearLayout" },
			{ "set_comm_layout", "layout_wireless:LinearLayout layout_eth:LinearLayout layout_ethpara:LinearLayout"
					+ " layout_modem:LinearLayout layout_nul_port:LinearLayout layout_nul_socket:LinearLayout"
					+ " layout_wifi:LinearLayout spinner_comm_type:Spinner checkbox_dhcp:CheckBox button_scan_wifi:Button" },
			{ "my_spinner_item", "!TextView" },
			{ "set_mk_layout", "layout:LinearLayout layout_grid:LinearLayout gridview:GridView" },
			{ "set_other", "layout:LinearLayout layout_grid:LinearLayout layout_items:LinearLayout"
					+ " layout_print_logo:LinearLayout btn_logotype:Button et_logotext:EditText gridview:GridView" },
			{ "set_trans_manage", "layout:LinearLayout" },
			{ "set_trans_traditional", "layout_switch_left:LinearLayout layout_switch_right:LinearLayout"
					+ " tv_trans_type:TextView menu_pager:" + PAGER },
			{ "set_transtype_menu", "layout_menu_top:LinearLayout layout_menu_bottom:LinearLayout" },
			{ "oper_manage", "layout:LinearLayout button_add:Button gridview:GridView" },
			// InputPinActivity and ToastUtil
			{ "input_pin", "text_title:TextView text_hint0:TextView text_hint1:TextView input_view:" + IV
					+ " button_ok:View button_cancel:View" },
			{ "toast_view", "toast_textView_tip:TextView" },
	};

	/**
	 * A dotted name is loaded as given. A bare name is tried in android.widget, then android.view:
	 * "TextView" resolves in the first and "View" in the second. The result is null when no try
	 * loads, which the callers treat as a class they cannot check by type.
	 */
	private static Class<?> viewClass(String name) {
		String[] tries = name.contains(".") ? new String[] { name }
				: new String[] { "android.widget." + name, "android.view." + name };
		for (String n : tries) {
			try {
				return Class.forName(n);
			} catch (ClassNotFoundException e) {
				// try the next package
			}
		}
		return null;
	}

	/**
	 * Reads a static int from the nested R class of that type; field("id", "button_ok") gives
	 * R.id.button_ok. A name missing from R throws and fails the test.
	 */
	private static int field(String type, String name) throws Exception {
		return Class.forName(R.class.getName() + "$" + type).getField(name).getInt(null);
	}

	/** The tags of the layout's elements by id name, root under "!". */
	private static Map<String, String> tags(Resources res, int layout) throws Exception {
		// Insertion order is kept, so the root, recorded first under "!", stays first.
		Map<String, String> tags = new LinkedHashMap<String, String>();
		XmlResourceParser p = res.getLayout(layout);
		for (int e = p.next(); e != XmlPullParser.END_DOCUMENT; e = p.next()) {
			if (e != XmlPullParser.START_TAG)
				continue;
			// The first start tag is the root, and it is recorded only once.
			if (!tags.containsKey("!"))
				tags.put("!", p.getName());
			// Elements with no android:id give 0 and are skipped. If two elements share an id
			// name, the later tag replaces the earlier one.
			int id = p.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "id", 0);
			if (id != 0)
				tags.put(res.getResourceEntryName(id), p.getName());
		}
		return tags;
	}

	@Test
	public void everyLayoutHoldsTheViewsItsScreenLooksUp() throws Exception {
		// The app theme is applied, so theme attributes used by the layouts resolve while
		// inflating.
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		Resources res = context.getResources();
		for (String[] spec : LAYOUTS) {
			int layout = field("layout", spec[0]);
			Map<String, String> tags = tags(res, layout);
			// Any tag whose class cannot be loaded turns off inflation for the whole layout.
			boolean loadable = true;
			for (String tag : tags.values())
				loadable &= viewClass(tag) != null;
			// A layout whose custom views are all present is inflated; until then its tags are checked.
			View root = loadable ? LayoutInflater.from(context).inflate(layout, null) : null;
			// "button_ok:Button" splits into id button_ok and type Button. "!TextView" gives id
			// "!" and type TextView, which means the root itself.
			for (String want : spec[1].split(" ")) {
				String what = spec[0] + " " + want;
				String id = want.startsWith("!") ? "!" : want.substring(0, want.indexOf(':'));
				String typeName = want.substring(id.equals("!") ? 1 : id.length() + 1);
				Class<?> type = viewClass(typeName);
				if (root != null) {
					View v = id.equals("!") ? root : root.findViewById(field("id", id));
					assertNotNull(what, v);
					// isInstance also accepts subclasses of the wanted type.
					assertTrue(what + " is " + v.getClass().getName(), type.isInstance(v));
				} else {
					String tag = tags.get(id);
					assertNotNull(what, tag);
					Class<?> tagType = viewClass(tag);
					// When both classes load, the tag's class must be the wanted type or a
					// subclass of it. Otherwise the tag must spell exactly the wanted name, as it
					// must for a custom view that does not load.
					assertTrue(what + " is " + tag, tagType != null && type != null
							? type.isAssignableFrom(tagType) : tag.equals(typeName));
				}
			}
		}
	}

	@Test
	public void everyResourceTheCodeNamesResolvesToItsRJavaId() throws Exception {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme);
		Resources res = context.getResources();
		// A sorted set drops duplicates, so each resource is checked once.
		TreeSet<String> used = new TreeSet<String>();
		// The directory is relative to the working directory, and directories are walked breadth
		// first from a queue.
		List<File> dirs = new ArrayList<File>();
		dirs.add(new File("src/main/java"));
		// The lookbehind rejects a match preceded by a word character or a dot. So android.R.id.x
		// and names ending in R do not count, while R.id.x is captured as type id and name x.
		Pattern ref = Pattern.compile("(?<![\\w.])R\\.(\\w+)\\.(\\w+)");
		while (!dirs.isEmpty()) {
			File[] files = dirs.remove(0).listFiles();
			for (File f : files) {
				if (f.isDirectory())
					dirs.add(f);
				else if (f.getName().endsWith(".java") && !f.getName().equals("R.java")) {
					Matcher m = ref.matcher(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
					while (m.find())
						used.add(m.group(1) + "/" + m.group(2));
				}
			}
		}
		// The theme, styles, attrs, app name and icon that the manifest, dialogs and custom views name,
		// and what EditView, MySwitchButton and InputView read.
		for (String s : new String[] { "style/AppTheme", "style/Transparent", "style/AllTransparent", "style/Dialog",
				"style/Dialog_Fullscreen", "string/app_name", "drawable/ic_launcher", "attr/label", "attr/special",
				"attr/refrence", "attr/background", "attr/editType", "attr/llabel", "drawable/bkg_switch",
				"drawable/btn_slip", "dimen/size_setting_item_text", "dimen/width_normal_edittext",
				"dimen/height_normal_edittext", "color/input_label_hover", "color/input_label_normal",
				"id/editview_spinner", "layout/input_pin", "layout/toast_view", "layout/my_spinner_item" })
			used.add(s);
		// The count guards against a scan that finds almost nothing, which would let the loop
		// below pass with little checked.
		assertTrue(used.size() > 300);
		for (String u : used) {
			String type = u.substring(0, u.indexOf('/'));
			String name = u.substring(u.indexOf('/') + 1);
			// A styleable field is either an int[] of attributes or an int index. Only the arrays
			// are checked, and each entry must be an attr.
			if (type.equals("styleable")) {
				Object f = R.styleable.class.getField(name).get(null);
				if (f instanceof int[])
					for (int attr : (int[]) f)
						assertEquals(u, "attr", res.getResourceTypeName(attr));
				continue;
			}
			int id = field(type, name);
			// Dots become underscores in R field names, so both sides are compared with
			// underscores turned into dots. style/Dialog_Fullscreen then matches a resource named
			// either Dialog_Fullscreen or Dialog.Fullscreen.
			assertEquals(u, type + "/" + name.replace('_', '.'),
					res.getResourceTypeName(id) + "/" + res.getResourceEntryName(id).replace('_', '.'));
			// Each type is loaded in the way the app would use it, so a name that resolves to
			// unloadable content still fails.
			if (type.equals("drawable"))
				assertNotNull(u, res.getDrawable(id, context.getTheme()));
			else if (type.equals("layout"))
				assertNotNull(u, res.getLayout(id));
			else if (type.equals("anim"))
				assertNotNull(u, AnimationUtils.loadAnimation(context, id));
			else if (type.equals("integer"))
				assertTrue(u, res.getInteger(id) > 0);
			else if (type.equals("dimen"))
				assertTrue(u, res.getDimension(id) > 0);
			else if (type.equals("raw")) {
				InputStream in = res.openRawResource(id);
				// The first read must fill a 64-byte buffer, so an empty or shorter raw file
				// fails.
				assertTrue(u, in.read(new byte[64]) == 64);
				in.close();
			}
		}
		assertEquals(res.getString(R.string.app_name), "银联支付");
		for (int attr : R.styleable.InputView)
			assertEquals("attr", res.getResourceTypeName(attr));
		// The llabel index of LInputView must point to the attr named llabel inside that array.
		assertEquals("llabel", res.getResourceEntryName(R.styleable.LInputView[R.styleable.LInputView_llabel]));
	}
}
