/*
 * Settings screen with a side menu of five panels: clearing stored records, receipt printing
 * options, downloads and tests run as transactions, printing parameter reports, and
 * electronic-signature options. A menu click calls one of the add*Items methods, and each of these
 * first calls updateUI to switch the right pane between an image grid and a list of editable
 * setting rows. All rows live in the shared items list. Enter on a row or on the logo field runs
 * checkValue, which validates every row in order and only then calls savePara to write them to the
 * application parameter store. Grid cells open confirm dialogs, launch PrintParaActivity, or start
 * a named transaction, and the end of a transaction hangs up the communication link.
 */
package com.landicorp.android.unionpay.setup;

import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.PrintParaActivity;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;
import com.landicorp.android.unionpay.base.InputView;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class SetOtherActivity extends CommonSetupActivity implements
		Transaction.OnTransactionFinishListener {

	/**
	 * Grid images for the clear panel; position 0 opens dialog 0 (transaction records) and
	 * position 1 opens dialog 1 (reversal records).
	 */
	private Integer[] mResourceClear = { R.drawable.set_other_clear_water_state,
			R.drawable.set_other_clear_reverse_state };

	/**
	 * Grid images for the download panel; index i matches case i of the transaction switch in
	 * addDownItems, so order must be kept in step.
	 */
	private Integer[] mResourceDown = {
			R.drawable.set_other_down_echo_state,
			R.drawable.set_other_down_para_state,
			R.drawable.set_other_down_pubkey_state,
			R.drawable.set_other_down_emvpara_state,
			R.drawable.set_other_upload_state_state,
			R.drawable.set_other_down_black_state };

	/**
	 * Grid images for the print-parameter panel; index i matches the template chosen for case i in
	 * addPrintParaItems.
	 */
	private Integer[] mResourcePrint = {
			R.drawable.set_other_print_merchant_state,
			R.drawable.set_other_print_trans_state,
			R.drawable.set_other_print_system_state,
			R.drawable.set_other_print_com_state,
			R.drawable.set_other_print_version_state,
			R.drawable.set_other_print_other_state };

	/**
	 * Index of the panel last passed to updateUI; savePara writes the logo parameters only while
	 * it is 1.
	 */
	private int mCurrentUI;

	private SetupUIHandler handler;

	private FinanceApplication mApplication;

	/**
	 * Setting rows of the panel now shown; it is rebuilt on each panel switch and read by
	 * checkValue, savePara and getItems.
	 */
	private List<SettingItem> items;

	private EditText logoNameEt;

	private Button logoTypeBtn;

	private LinearLayout layoutGrid;

	private LinearLayout layout;

	private LinearLayout layoutItems;

	private View mainView;

	private LayoutInflater inflater;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Views are looked up from mainView before initView runs, because initView and the panel
		// builders use these fields at once.
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		mainView = inflater.inflate(R.layout.set_other, null);
		layout = (LinearLayout) mainView.findViewById(R.id.layout);
		layoutGrid = (LinearLayout) mainView.findViewById(R.id.layout_grid);
		layoutItems = (LinearLayout) mainView.findViewById(R.id.layout_items);
		items = new ArrayList<SettingItem>();
		mApplication = (FinanceApplication) this.getApplication();
		handler = getHandler();
		// initView must come after mApplication and handler are set, since the panel builders read
		// parameters and the menu listener calls handler.
		initView();
	}

	@Override
	protected void onResume() {
		// Cancels any toast still on screen, for example a save message from another screen,
		// before this screen comes back.
		ToastUtil.cancel();

		super.onResume();
	}

	@Override
	protected void initView() {
		// Wires the logo views and their listeners once, then opens the clear panel as the first
		// view the user sees.
		setTitle("其他功能设置");
		initPrintTypeItems();
		addClearWaterItems();
		Integer[] others, others1, others2;
		others = new Integer[] { R.drawable.set_other_clear_normal,
				R.drawable.set_other_print_type_normal,
				R.drawable.set_other_download_normal,
				R.drawable.set_other_print_para_normal,
				R.drawable.set_other_signdata_normal };
		others1 = new Integer[] { R.drawable.set_other_clear_hover,
				R.drawable.set_other_print_type_hover,
				R.drawable.set_other_download_hover,
				R.drawable.set_other_print_para_hover,
				R.drawable.set_other_signdata_hover };
		others2 = new Integer[] { R.drawable.set_other_clear_state,
				R.drawable.set_other_print_type_state,
				R.drawable.set_other_download_state,
				R.drawable.set_other_print_para_state,
				R.drawable.set_other_signdata_state };
		// The three arrays give the normal, hover and state images of the five menu entries, in
		// the same order as the clickItem switch.
		addImage(others, others1, others2);
		this.setLayRight(mainView);
		this.setListener(new ItemClickListener() {

			@Override
			public void clickItem(int postion) {
				// Menu position selects the panel builder; an unknown position leaves the pane as
				// it is but still shows it.
				switch (postion) {
				case 0:
					SetOtherActivity.this.addClearWaterItems();
					break;
				case 1:
					SetOtherActivity.this.addPrintTypeItems();
					break;
				case 2:
					SetOtherActivity.this.addDownItems();
					break;
				case 3:
					SetOtherActivity.this.addPrintParaItems();
					break;
				case 4:
					SetOtherActivity.this.addSignDataItems();
					break;
				default:
					break;
				}
				handler.showLayRight();
			}
		});
		// The base setup runs only after the menu listener is set.
		super.initView();
	}

	/**
	 * Builds the signature panel: updateUI(4) shows the row list and empties it, then seven rows
	 * are added with alternating background colours.
	 */
	protected void addSignDataItems() {
		updateUI(4);
		items.add(new SwitchButtonItem(SetOtherActivity.this, mApplication,
				"是否支持电子签字", "isSupportSignData", EditView.COLOR[0]));
		items.add(new EditItem(SetOtherActivity.this, mApplication,
				"等待签字时间(40-300)：", "signTimeOut", EditView.COLOR[1]) {
			@Override
			public boolean checkValue() {
				String timeout = getEditView().getInputEt().getText()
						.toString();
				boolean checkValue;
				// Short-circuit order keeps parseInt off an empty string; for example "35" and
				// "301" are rejected and "120" goes on to the base check.
				if (timeout.isEmpty() || Integer.parseInt(timeout) > 300
						|| Integer.parseInt(timeout) < 40) {
					setErrorInfo("请正确输入签字超时时间");
					checkValue = false;
				} else {
					checkValue = super.checkValue();
				}
				return checkValue;
			}

			@Override
			public void initView() {
				// At most three digits, enough for the upper bound of 300.
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 3);
				super.initView();
			}
		});
		items.add(new EditItem(SetOtherActivity.this, mApplication,
				"上送签字重试次数：", "signDataUploadTimes", EditView.COLOR[0]) {
			@Override
			public boolean checkValue() {
				String times = getEditView().getInputEt().getText().toString();
				boolean checkValue;
				// Only the length is checked, so any one- or two-digit number from 0 to 99 passes
				// here.
				if (times.isEmpty() || times.length() > 2) {
					setErrorInfo("请正确输入签字重试次数");
					checkValue = false;
				} else {
					checkValue = super.checkValue();
				}
				return checkValue;
			}

			@Override
			public void initView() {
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 2);
				super.initView();
			}
		});
		items.add(new EditItem(SetOtherActivity.this, mApplication,
				"两笔联机交易间最大离线交易笔数：", "maxOfflineSignNums", EditView.COLOR[1]) {
			@Override
			public boolean checkValue() {
				String num = getEditView().getInputEt().getText().toString();
				boolean checkValue;
				if (num.isEmpty() || num.length() > 2) {
					setErrorInfo("请正确输入离线交易笔数");
					checkValue = false;
				} else {
					checkValue = super.checkValue();
				}
				return checkValue;
			}

			@Override
			public void initView() {
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 2);
				super.initView();
			}
		});
		items.add(new EditItem(SetOtherActivity.this, mApplication,
				"电子签名最大交易笔数(50-200)：", "maxSignDataNum", EditView.COLOR[0]) {

			@Override
			public boolean checkValue() {
				String num = getEditView().getInputEt().getText().toString();
				boolean checkValue = false;
				// The range checked here is 50 to 200.
				if (!num.isEmpty() && Integer.parseInt(num) <= 200
						&& Integer.parseInt(num) >= 50) {
					checkValue = super.checkValue();
				} else {
					setErrorInfo("请正确输入最大交易笔数");
				}
				return checkValue;
			}

			@Override
			public void initView() {
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 3);
				super.initView();
			}
		});
		items.add(new EditItem(SetOtherActivity.this, mApplication,
				"电子签名重签次数：", "signTimes", EditView.COLOR[1]) {

			@Override
			public boolean checkValue() {
				String num = getEditView().getInputEt().getText().toString();
				boolean checkValue = false;
				// With a one-digit field this accepts 1 to 9; "0" and an empty field are rejected.
				if (!num.isEmpty() && Integer.parseInt(num) >= 1) {
					checkValue = super.checkValue();
				} else {
					setErrorInfo("请正确输入最大交易笔数");
				}
				return checkValue;
			}

			@Override
			public void initView() {
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 1);
				super.initView();
			}

		});

		items.add(new SwitchButtonItem(SetOtherActivity.this, mApplication,
				"是否输入手机号码", "isInputMobileNo", EditView.COLOR[0]));

		items.add(new SwitchButtonItem(SetOtherActivity.this, mApplication,
				"是否支持分包上送", "canUploadDividedSignData", EditView.COLOR[1]));

		// Each row's Enter key validates and saves the whole panel, not only that row, and its
		// cancel key hands over to onTimeout.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setListener(new SettingItem.SettingItemListener() {

				@Override
				public void onKeyEnterPressed() {
					SetOtherActivity.this.checkValue();
				}

				@Override
				public void onKeyCancelPressed() {
					SetOtherActivity.this.onTimeout();
				}
			});
			layoutItems.addView(items.get(i).getEditView());
		}

	}

	/**
	 * Fills the shared grid with the six report images; a click starts PrintParaActivity with a
	 * "template" extra that names the report section.
	 */
	protected void addPrintParaItems() {
		updateUI(2);
		updateGridView(mResourcePrint, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				Intent intent = new Intent(SetOtherActivity.this,
						PrintParaActivity.class);
				switch (position) {
				case 0:
					intent.putExtra("template", "商户信息");
					break;
				case 1:
					intent.putExtra("template", "交易控制");
					break;
				case 2:
					intent.putExtra("template", "系统控制");
					break;
				case 3:
					intent.putExtra("template", "通讯参数");
					break;
				case 4:
					intent.putExtra("template", "版本信息");
					break;
				case 5:
					intent.putExtra("template", "其他");
					break;
				// A position outside 0 to 5 starts the activity with no template extra.
				default:
					break;
				}
				SetOtherActivity.this.startActivity(intent);
			}
		});
	}

	/**
	 * Fills the shared grid with the six download and test images; each click runs the transaction
	 * whose name matches its position.
	 */
	protected void addDownItems() {
		updateUI(2);
		updateGridView(mResourceDown, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				switch (position) {
				case 0:
					SetOtherActivity.this.executeTransaction("回响测试");
					break;
				case 1:
					SetOtherActivity.this.executeTransaction("参数下载");
					break;
				case 2:
					SetOtherActivity.this.executeTransaction("公钥下载");
					break;
				case 3:
					SetOtherActivity.this.executeTransaction("IC参数下载");
					break;
				case 4:
					SetOtherActivity.this.executeTransaction("POS状态上送(入口)");
					break;
				case 5:
					SetOtherActivity.this.executeTransaction("卡BIN下载");
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Sets up the logo name controls and the four print rows. The logo button toggles between a
	 * fixed default name (field locked) and a custom name (field editable), and the chosen mode is
	 * stored only by savePara.
	 */
	private void initPrintTypeItems() {
		logoTypeBtn = (Button) mainView.findViewById(R.id.btn_logotype);
		logoNameEt = (EditText) mainView.findViewById(R.id.et_logotext);
		logoNameEt.setOnKeyListener(new EnterKeyListener());
		final InputMethodManager im = (InputMethodManager) logoNameEt
				.getContext().getSystemService(
						android.content.Context.INPUT_METHOD_SERVICE);
		logoNameEt.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					InputView.setInputMethodPara(im, 1, null);
					"默认".equals(logoTypeBtn.getText().toString());
				}
			}
		});

		// A stored value of "true" selects the default mode; any other value, or none, selects
		// custom.
		if ("true".equals(mApplication
				.getApplicationParameter("isPrintDefaultLogoName"))) {
			logoTypeBtn.setText("默认");
			logoNameEt.setText("银联POS");
			logoNameEt.setEnabled(false);
		} else {
			logoTypeBtn.setText("自定义");

			// strip the 3-character suffix appended on save
			String textString = mApplication
					.getApplicationParameter("printLogoName");
			// Drops the last three characters, which savePara appends as the suffix 签购单; for
			// example a stored "ABC签购单" is shown as "ABC".
			textString = textString.substring(0, textString.length() - 3);

			logoNameEt.setText(textString);
			logoNameEt.setEnabled(true);
			InputView.setInputMethodPara(im, 1, null);
		}

		logoTypeBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if ("默认".equals(logoTypeBtn.getText().toString())) {
					logoTypeBtn.setText("自定义");
					String textString = mApplication
							.getApplicationParameter("printLogoName");
					textString = textString.substring(0,
							textString.length() - 3);
					logoNameEt.setText(textString);
					logoNameEt.setEnabled(true);
					// Focus and a cursor at the end let the user edit the restored name at once.
					logoNameEt.requestFocus();
					logoNameEt.setSelection(logoNameEt.getText().length());
				} else if ("自定义".equals(logoTypeBtn.getText().toString())) {
					logoTypeBtn.setText("默认");
					logoNameEt.setText("银联POS");
					logoNameEt.setEnabled(false);
				}

			}
		});
		// order starts at 1, so order++ % 2 gives colours 1, 0, 1, 0 for the four rows below.
		int order = 1;
		items.add(new EditItem(SetOtherActivity.this, mApplication, "服务热线号码：",
				"inqTelNo", EditView.COLOR[order++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(InputType.TYPE_CLASS_NUMBER, 14);
				super.initView();
			}
		});
		items.add(new SpinnerItem(SetOtherActivity.this, mApplication, "签购单字体选择",
				"print.font", EditView.COLOR[order++ % 2]) {

			@Override
			public void initView() {
				setSpinnerItems(new String[] { "小字体", "中字体", "大字体" });
				String dotTypeName = mApplication
						.getApplicationParameter("print.font");
				int selection = 0;
				// "BIG" gives 2 and "MID" gives 1; any other stored value, null included, gives
				// the first entry.
				selection = "BIG".equals(dotTypeName) ? 2 : "MID"
						.equals(dotTypeName) ? 1 : 0;
				getEditView().getSpinner().setSelection(selection);
				// The spinner is kept out of focus traversal so key navigation skips it.
				getEditView().getSpinner().setFocusable(false);
			}

			@Override
			public void savePara() {
				int dotType = getEditView().getSpinner()
						.getSelectedItemPosition();
				// Reverses the mapping in initView; position 0 is saved as "SML", so an unknown
				// stored font becomes "SML" after a save.
				String s = dotType == 2 ? "BIG" : (dotType == 1 ? "MID" : "SML");
				mApplication.setApplicationParameter("print.font", s);
			}
		});

		items.add(new EditItem(SetOtherActivity.this, mApplication, "未知发卡行打印名：",
				"unKnownIssuerName", EditView.COLOR[order++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(InputType.TYPE_CLASS_TEXT, 30);
				super.initView();
			}
		});
		items.add(new SpinnerItem(SetOtherActivity.this, mApplication, "交易明细单打印模式",
				"printDetailMode", EditView.COLOR[order++ % 2]) {

			@Override
			public void initView() {
				setSpinnerItems(new String[] { "1行", "30行" });
				super.initView();
			}
		});

		// Each row's Enter key validates and saves the whole panel, and its cancel key goes to
		// onTimeout.
		for (int i = 0; i < items.size(); i++) {
			items.get(i).setListener(new SettingItem.SettingItemListener() {

				@Override
				public void onKeyEnterPressed() {
					SetOtherActivity.this.checkValue();
				}

				@Override
				public void onKeyCancelPressed() {
					SetOtherActivity.this.onTimeout();
				}
			});
			layoutItems.addView(items.get(i).getEditView());
		}

	}

	/**
	 * The print panel calls updateUI(1), which empties the rows and shows the logo layout, and
	 * then builds its rows again.
	 */
	protected void addPrintTypeItems() {
		updateUI(1);
		initPrintTypeItems();

	}

	/**
	 * Shows the two-cell clear grid; each cell opens a confirm dialog whose id equals its
	 * position.
	 */
	private void addClearWaterItems() {
		updateUI(0);
		updateGridView(mResourceClear, new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {
				switch (position) {
				case 0:
					showDialog(0);
					break;
				case 1:
					showDialog(1);
					break;
				default:
					break;
				}
			}
		});
	}

	/**
	 * Swaps the adapter and click listener of the single grid used by panels 0, 2 and 3, so the
	 * last call decides what a click does.
	 */
	private void updateGridView(Integer[] image, AdapterView.OnItemClickListener listener) {
		/* 生成动态数组，并且转载数据 */
		GridView gridview = (GridView) mainView.findViewById(R.id.gridview);
		ArrayList<HashMap<String, Object>> lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < image.length; i++) {
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", image[i]);// 添加图像资源的ID
			lstImageItem.add(map);
		}
		// 生成适配器的ImageItem 与动态数组的元素相对应
		SimpleAdapter saImageItems = new SimpleAdapter(this, lstImageItem,
				R.layout.download_item, new String[] { "ItemImage" },
				new int[] { R.id.item_image });
		// Each map holds only the image resource id under "ItemImage", and the adapter binds it to
		// item_image in download_item.
		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(listener);
	}

	/**
	 * Switches the right pane to panel pos; the logo layout is hidden first so that only panel 1
	 * shows it again.
	 */
	private void updateUI(int pos) {
		clearItems(items);
		mCurrentUI = pos;
		((LinearLayout) mainView.findViewById(R.id.layout_print_logo))
				.setVisibility(View.GONE);
		switch (pos) {
		case 0:
			layout.setVisibility(View.GONE);
			layoutGrid.setVisibility(View.VISIBLE);
			break;
		// No break: panel 1 falls through to case 4 after showing the logo layout, so both use the
		// emptied row list.
		case 1:
			((LinearLayout) mainView.findViewById(R.id.layout_print_logo))
					.setVisibility(View.VISIBLE);
		case 4:
			layoutGrid.setVisibility(View.GONE);
			layout.setVisibility(View.VISIBLE);
			// Dropping both the rows and their views keeps items in step with what is on screen
			// before the caller adds new rows.
			items.clear();
			layoutItems.removeAllViews();
			break;
		case 2:
		// Panels 2 and 3 show the grid just as panel 0 does.
		case 3:
			layout.setVisibility(View.GONE);
			layoutGrid.setVisibility(View.VISIBLE);
			break;
		default:
			break;
		}

	}

	/**
	 * Key handler for the logo field. It acts only on key-down; since handled starts true, every
	 * other event on the field is reported as consumed.
	 */
	private class EnterKeyListener implements View.OnKeyListener {

		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			boolean handled = true;
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				InputMethodManager imm;
				switch (keyCode) {
				case KeyEvent.KEYCODE_BACK:
				case KeyEvent.KEYCODE_CLEAR:
					imm = (InputMethodManager) v.getContext()
							.getSystemService(INPUT_METHOD_SERVICE);
					// hideSoftInputFromWindow returns false when no soft keyboard was hidden, so
					// the first press only hides the keyboard and a second press goes back.
					if (!imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0)) {
						onBackPressed();
					}
					break;
				case KeyEvent.KEYCODE_DPAD_UP:
					break;
				case KeyEvent.KEYCODE_DPAD_DOWN:
					break;
				case KeyEvent.KEYCODE_ENTER:
					imm = (InputMethodManager) v.getContext()
							.getSystemService(INPUT_METHOD_SERVICE);
					// As with back, the first Enter closes the keyboard and only a press with no
					// keyboard open validates and saves.
					if (!imm.hideSoftInputFromWindow(v.getApplicationWindowToken(),
							0)) {
						checkValue();
					}

					break;
				default:
					// Other keys are not consumed, so ordinary typing reaches the field.
					handled = false;
					break;
				}
			}
			return handled;
		}

	}

	@Override
	protected void checkValue() {
		if (handler.isRightShown()) {
			for (int i = 0; i < items.size(); i++) {
				if (!items.get(i).checkValue()) {
					ToastUtil.toast(items.get(i).getErrorInfo());
					return;
				}
			}
			savePara();
		}
	}

	@Override
	public void savePara() {
		for (int i = 0; i < items.size(); i++) {
			items.get(i).savePara();
		}
		// Logo settings belong to the print panel only; in custom mode the field text is stored
		// with the suffix that initPrintTypeItems strips again.
		if (mCurrentUI == 1) {
			if ("默认".equals(logoTypeBtn.getText().toString())) {
				mApplication.setApplicationParameter(
						"isPrintDefaultLogoName", "true");
			} else {
				mApplication.setApplicationParameter(
						"isPrintDefaultLogoName", "false");
				mApplication.setApplicationParameter(
						"printLogoName", logoNameEt.getText()
								.toString() + "签购单");
			}
		}
		super.savePara();
		ToastUtil.toast("参数保存成功");
	}

	/**
	 * Builds the confirm dialogs for ids 0 and 1. Each button calls removeDialog(id), so the next
	 * showDialog builds a new dialog and does not reuse the old one.
	 */
	@Override
	protected Dialog onCreateDialog(final int id) {

		Dialog dialog;
		switch (id) {
		case 0:
			dialog = new CustomDialog(SetOtherActivity.this, 0);
			((CustomDialog) dialog).setInfoText("是否清除交易流水？");
			((CustomDialog) dialog)
					.setOnClickListener(new CustomDialog.OnClickListener() {

						@Override
						public void onOkClicked() {
							// Confirming empties the default transaction table of the database
							// manager.
							mApplication.getDatabaseManager().getDefaultTable()
									.clear();
							ToastUtil.toast("清流水成功", Toast.LENGTH_LONG, 110, 340);
							removeDialog(id);
						}

						@Override
						public void onCancelClicked() {
							removeDialog(id);
						}
					});
			break;
		case 1:
			dialog = new CustomDialog(SetOtherActivity.this, 0);
			((CustomDialog) dialog).setInfoText("是否清除冲正流水？");
			((CustomDialog) dialog)
					.setOnClickListener(new CustomDialog.OnClickListener() {

						@Override
						public void onOkClicked() {
							mApplication.clearReversalData();
							ToastUtil.toast("清冲正成功", Toast.LENGTH_LONG, 110, 340);
							removeDialog(id);
						}

						@Override
						public void onCancelClicked() {
							removeDialog(id);
						}
					});
			break;
		default:
			// Ids other than 0 and 1 are left to the base activity.
			dialog = super.onCreateDialog(id);
			break;
		}
		return dialog;
	}

	@Override
	protected List<SettingItem> getItems() {
		return items;
	}

	/**
	 * Runs for every finished transaction and hangs up the shared Communication instance whatever
	 * finalResult holds.
	 */
	@Override
	public void onTransactionFinish(String finalResult) {
		// 挂机
		Communication.getInstance().hangUp();
	}
}
