/*
 * Operator management screen. Its one side-menu entry installs a four-icon grid, and each icon
 * rebuilds the right-hand layout. Every grid click first goes through updateUI, which clears items
 * and the layout, highlights the chosen icon and records mCurrentUI; the matching branch then logs
 * out, signs out, builds the password-change items or lists operators. The password items share
 * four EditText fields, the stored old password and passwordLen, so the operator-number item must
 * validate before the others. Enter calls checkValue, which validates the items in order and then
 * has savePara write the new password. Deleting and adding operators goes through dialogs built in
 * onCreateDialog.
 */
package com.landicorp.android.unionpay.setup;

import android.app.Dialog;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.Transaction;
import com.landicorp.android.finance.transaction.communicate.Communication;
import com.landicorp.android.finance.transaction.database.DBRecord;
import com.landicorp.android.finance.transaction.database.DatabaseTable;
import com.landicorp.android.unionpay.CustomDialog;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;
import com.landicorp.android.unionpay.util.ToastUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class OperManageActivity extends CommonSetupActivity
{

	private List<SettingItem> items;

	private LinearLayout layout;

	private Button add;

	private EditText operNoEt;

	private EditText oldPwdEt;

	private EditText newPwdEtF;

	private EditText newPwdEtS;

	/**
	 * Index of the last grid icon clicked; checkValue uses it to choose what Enter does.
	 */
	private int mCurrentUI;

	private LayoutInflater inflater;

	private View mainView;

	private SetupUIHandler handler;

	private Cursor mCursor;

	/**
	 * Operator picked for deletion; set just before showDialog(0) and copied when that dialog is
	 * built.
	 */
	private String toDelOper;

	/**
	 * Stored password of the operator typed into the first password item, read during that item's
	 * checkValue and compared by the second item.
	 */
	private String oldPwd;

	private DBRecord record;

	private DatabaseTable table;

	private FinanceApplication mApplication;

	private ArrayList<HashMap<String, Object>> lstImageItem;

	private SimpleAdapter saImageItems;

	/**
	 * Password length the password items require; the operator-number check resets it to 6 for 00
	 * and to 4 for other operators. The password items read it when they are created, so their
	 * edit limits come from the value at that moment, and the focus listener adjusts the length
	 * filters later.
	 */
	private int passwordLen = 8;

	/**
	 * Normal icons in grid order; index i pairs with mResourceHover[i] and with the case numbers
	 * in the grid click handler.
	 */
	private Integer[] mResourceNormal =
	{
			R.drawable.oper_manage_login_normal, R.drawable.oper_manage_logout_normal, R.drawable.oper_manage_pwd_normal,
			R.drawable.oper_manage_search_normal
	};

	private Integer[] mResourceHover =
	{
			R.drawable.oper_manage_login_hover, R.drawable.oper_manage_logout_hover, R.drawable.oper_manage_pwd_hover,
			R.drawable.oper_manage_search_hover
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inflater = LayoutInflater.from(this);
		mainView = inflater.inflate(R.layout.oper_manage, null);
		layout = (LinearLayout) mainView.findViewById(R.id.layout);
		items = new ArrayList<SettingItem>();
		mApplication = (FinanceApplication) getApplication();
		table = mApplication.getDatabaseManager().getTable("operator");
		record = new DBRecord();
		add = (Button) mainView.findViewById(R.id.button_add);
		// Hidden until updateUI shows it on the listing page when operator 00 is logged in.
		add.setVisibility(View.GONE);
		// Must be set before initView, because the click listener it installs calls
		// handler.showLayRight.
		handler = getHandler();
		initView();
	}

	@Override
	protected void onResume()
	{
		ToastUtil.cancel();
		super.onResume();
	}

	@Override
	protected void initView()
	{
		this.setTitle("操作员管理");
		this.addImage(new Integer[]
		{
			R.drawable.oper_mng_normal
		}, new Integer[]
		{
			R.drawable.oper_mng_hover
		}, new Integer[]
		{
			R.drawable.oper_mng_state
		});
		this.setLayRight(mainView);
		// Only side item 0 is handled: it installs the grid and its click handler, and the right
		// pane is shown for any item.
		this.setListener(new ItemClickListener()
		{

			@Override
			public void clickItem(int postion)
			{
				switch (postion)
				{
					case 0:
						updateGridView(mResourceNormal, new AdapterView.OnItemClickListener()
						{

							@Override
							public void onItemClick(AdapterView<?> parent, View view, int position, long id)
							{
								// Runs before the switch so items and the layout are empty when a
								// branch refills them; branches 0 and 1 leave the layout empty.
								updateUI(position);
								switch (position)
								{
									case 0:
										// Clears the login date and marks both login and POS state
										// as not logged on before returning to the login menu.
										mApplication.setApplicationParameter("loginDate", "");
										mApplication.setApplicationParameter("loginState", "NO_LOGON");
										mApplication.setApplicationParameter("posState", "NO_LOGON");
										backToMenu("login");
										break;
									case 1:
										// Operator 00 returns straight to the login menu; others
										// run the "签退" transaction and return only when its result
										// is "logout".
										if (mApplication.getGlobalValue("operator.username").equals("00"))
										{
											backToMenu("login");
										}
										else
										{
											mApplication.executeTransaction("签退", OperManageActivity.this, null, new Transaction.OnTransactionFinishListener()
											{

												@Override
												public void onTransactionFinish(String finalResult)
												{
													// The line is hung up whatever the result is.
													Communication.getInstance().hangUp();
													if (finalResult.equals("logout"))
													{
														backToMenu("login");
													}
												}
											});
										}
										break;
									case 2:
										addOperPwdItems();

										break;
									case 3:
										addOperInfoItems();
										break;
								}
							}
						});
						break;
				}
				handler.showLayRight();
			}
		});
		// When TerminalInfo does not report a port device, the menu item is clicked in code so the
		// grid appears without user input.
		if (!TerminalInfo.getInstance().isPortDevice())
		{
			getListener().clickItem(0);
		}
		super.initView();
	}

	/**
	 * Builds the four password-change items in order: operator number, old password, new password
	 * and repeated new password. Each anonymous item stores its EditText in a field so the other
	 * items and clearEdit can reach it; Enter on any item validates all four, and Cancel times
	 * out.
	 */
	private void addOperPwdItems()
	{

		items.clear();
		items.add(new EditItem(this, mApplication, "操作员号码：", "", EditView.COLOR[0])
		{

			public boolean checkValue()
			{
				boolean ret = false;
				// Operator 99 is refused outright; on every error clearEdit wipes all four fields
				// and refocuses the operator number.
				if (operNoEt.getText().toString().equals("99"))
				{
					clearEdit();
					setErrorInfo("不能修改系统管理员密码!");
				}
				else
				{
					// With an empty number the database checks are skipped, so oldPwd and
					// passwordLen keep their earlier values and only the base check runs.
					if (operNoEt.getText().length() > 0)
					{
						// sqlEscapeString quotes the typed number as a literal, e.g. 12 becomes
						// '12'.
						String sql = "select password from operator where username = " + DatabaseUtils.sqlEscapeString(operNoEt.getText().toString());
						Cursor cursor = mApplication.getDatabaseManager().query(sql);
						if (!cursor.moveToFirst())
						{
							cursor.close();
							clearEdit();
							setErrorInfo("无此操作员!");
							return ret;
						}
						else
						{
							// Only the logged-in operator or operator 00 may be changed; e.g. with
							// 12 logged in, 12 and 00 pass but 13 is refused.
							if (!operNoEt.getText().toString().equals(mApplication.getGlobalValue("operator.username"))&& !"00".equals(operNoEt.getText().toString()))
							{
								cursor.close();
								clearEdit();
								setErrorInfo("该操作员无此权限!");
								return ret;
							}
						}
						// Sets the length the three password items check: 6 for 00 and 4 for every
						// other operator that gets this far.
						if(operNoEt.getText().toString().equals("00")){
							passwordLen = 6;
						}
						else{
							passwordLen = 4;
						}
						// The cursor is still on the first row, so column 0 is the stored password
						// kept for the old-password check.
						oldPwd = cursor.getString(0);
						cursor.close();
					}
					ret = super.checkValue();
				}
				return ret;
			}

			public void initView()
			{
				operNoEt = this.getEditView().getInputEt();
				this.setEditProperty(2, 2);
				operNoEt.setOnKeyListener(new View.OnKeyListener()
				{

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						// Releasing the Clear key on this field times out the screen instead of
						// editing the text.
						if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_CLEAR == keyCode)
						{
							onTimeout();
							return true;
						}
						return false;
					}
				});
				operNoEt.setOnFocusChangeListener(new View.OnFocusChangeListener()
				{

					@Override
					public void onFocusChange(View v, boolean hasFocus)
					{
						// password length depends on the operator: 00 -> 6, 99 -> 8, others -> 4
						if(!hasFocus && operNoEt.getText().length() != 0){
							// Because the text is parsed as a number, 00 matches case 0.
							switch(Integer.parseInt(operNoEt.getText().toString())){
							case 0:
								oldPwdEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
								newPwdEtF.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
								newPwdEtS.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});
								break;
							case 99:
								oldPwdEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
								newPwdEtF.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
								newPwdEtS.setFilters(new InputFilter[]{new InputFilter.LengthFilter(8)});
								break;
							default:
								oldPwdEt.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
								newPwdEtF.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
								newPwdEtS.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
								break;
							}
						}
					}
				});
			}

			@Override
			public void savePara()
			{
			}
		});
		items.add(new EditItem(this, mApplication, "请输入原密码：", "", EditView.COLOR[1])
		{

			@Override
			public boolean checkValue()
			{
				boolean retVal = false;
				// passwordLen was set when the operator-number item validated, and checkValue runs
				// the items in order, so that check has already happened; a wrong length or wrong
				// password clears every field.
				if (passwordLen != oldPwdEt.getText().length())
				{
					setErrorInfo("密码长度错误!");
					clearEdit();
				}
				else if (!oldPwd.equals(oldPwdEt.getText().toString()))
				{
					setErrorInfo("原密码错误!");
					clearEdit();
				}
				else
				{
					retVal = super.checkValue();
				}
				return retVal;
			}

			
			public void initView()
			{
				oldPwdEt = this.getEditView().getInputEt();
				this.setEditProperty(3, passwordLen);
				oldPwdEt.setOnKeyListener(new View.OnKeyListener()
				{

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_CLEAR == keyCode)
						{
							onTimeout();
							return true;
						}
						return false;
					}
				});
			}

			@Override
			public void savePara()
			{
			}
		});
		items.add(new EditItem(this, mApplication, "请输入新密码：", "", EditView.COLOR[0])
		{

			@Override
			public boolean checkValue()
			{
				boolean retVal = false;
				// Only the length is checked here; the fourth item checks that both new entries
				// match.
				if (passwordLen != newPwdEtF.getText().length())
				{
					setErrorInfo("密码长度错误!");
					clearEdit();
				}
				else
				{
					retVal = super.checkValue();
				}
				return retVal;
			}

			
			public void initView()
			{
				newPwdEtF = this.getEditView().getInputEt();
				this.setEditProperty(3, passwordLen);
				newPwdEtF.setOnKeyListener(new View.OnKeyListener()
				{

					@Override
					public boolean onKey(View v, int keyCode, KeyEvent event)
					{
						if (KeyEvent.ACTION_UP == event.getAction() && KeyEvent.KEYCODE_CLEAR == keyCode)
						{
							onTimeout();
							return true;
						}
						return false;
					}
				});
			}

			@Override
			public void savePara()
			{
			}
		});
		items.add(new EditItem(this, mApplication, "请再次输入新密码：", "", EditView.COLOR[1])
		{

			@Override
			public boolean checkValue()
			{
				boolean retVal = false;
				if (passwordLen != newPwdEtS.getText().length())
				{
					setErrorInfo("密码长度错误!");
					clearEdit();
				}
				else if (!newPwdEtF.getText().toString().equals(newPwdEtS.getText().toString()))
				{
					setErrorInfo("两次密码输入不一致");
					clearEdit();
				}
				else
				{
					retVal = super.checkValue();
				}
				return retVal;
			}

			
			public void initView()
			{
				newPwdEtS = this.getEditView().getInputEt();
				this.setEditProperty(3, passwordLen);
			}

			@Override
			public void savePara()
			{
				// Runs only after all four items have validated; it writes the new password for
				// the typed operator through the shared record.
				record.set("username", operNoEt.getText().toString());
				record.set("password", newPwdEtF.getText().toString());
				table.modifyRecord(record);
			}
		});
		// Gives every item the same listener and appends its view to the layout that updateUI has
		// already cleared.
		for (int i = 0; i < items.size(); i++)
		{
			items.get(i).setListener(new SettingItem.SettingItemListener()
			{

				@Override
				public void onKeyEnterPressed()
				{
					
					// Validates every item, not only the one where Enter was pressed.
					OperManageActivity.this.checkValue();
				}

				@Override
				public void onKeyCancelPressed()
				{
					onTimeout();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}

	

	/**
	 * Lists every operator in the table as a button row; a row's button stores that operator and
	 * opens delete dialog 0.
	 */
	private void addOperInfoItems()
	{
		items.clear();
		mCursor = mApplication.getDatabaseManager().query("select username from operator");
		// The loop runs getCount times and stops early if moveToNext fails; on an empty table the
		// count is 0 and no rows are added.
		mCursor.moveToFirst();
		for (int i = 0; i < mCursor.getCount(); i++)
		{
			final String oper = mCursor.getString(0);
			// Row colors alternate by index, e.g. rows 0, 1 and 2 use COLOR[0], COLOR[1] and
			// COLOR[0].
			items.add(new NormalButtonItem(this, mApplication, oper, "", EditView.COLOR[i % 2])
			{

				public void initView()
				{
					Button button = getEditView().getButton();
					// Delete buttons are hidden unless operator 00 is logged in.
					if (!mApplication.getGlobalValue("operator.username").equals("00"))
						button.setVisibility(View.INVISIBLE);
					button.setOnClickListener(new View.OnClickListener()
					{

						@Override
						public void onClick(View v)
						{
							// Each row captures its own final oper, so the dialog is built for the
							// row that was tapped.
							toDelOper = oper;
							showDialog(0);
						}
					});
				}
			});
			if (!mCursor.moveToNext())
			{
				break;
			}
		}
		mCursor.close();

		add.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				showDialog(100);
			}
		});
		// Populates the layout directly from the list just built in items.
		initOperView();
	}

	/**
	 * Replaces the layout content with the current items; Enter does nothing on this page and
	 * Cancel times out.
	 */
	private void initOperView()
	{
		// Needed because the add dialog calls addOperInfoItems without going through updateUI.
		layout.removeAllViews();
		for (int i = 0; i < items.size(); i++)
		{
			items.get(i).setListener(new SettingItem.SettingItemListener()
			{

				@Override
				public void onKeyEnterPressed()
				{
				}

				@Override
				public void onKeyCancelPressed()
				{
					onTimeout();
				}
			});
			layout.addView(items.get(i).getEditView());
		}
	}

	/**
	 * Rebuilds the grid adapter with one map per image under the key ItemImage, bound to
	 * item_image. The list and adapter are kept in fields so updateUI can swap images in place.
	 */
	private void updateGridView(Integer[] image, AdapterView.OnItemClickListener listener)
	{
		GridView gridview = (GridView) mainView.findViewById(R.id.gridview);
		lstImageItem = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < image.length; i++)
		{
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("ItemImage", image[i]);
			lstImageItem.add(map);
		}
		saImageItems = new SimpleAdapter(this, lstImageItem, R.layout.download_item, new String[]
		{
			"ItemImage"
		}, new int[]
		{
			R.id.item_image
		});
		gridview.setAdapter(saImageItems);
		gridview.setOnItemClickListener(listener);
	}
	
	/**
	 * Called on every grid click before the branch runs, and after a deletion with pos 3.
	 */
	private void updateUI(int pos){
		items.clear();
		mCurrentUI = pos;
		lstImageItem.clear();
		// Puts the hover image at pos and normal images elsewhere, e.g. pos 2 gives normal,
		// normal, hover, normal.
		for (int i = 0; i < mResourceNormal.length; i++)
		{
			if(i != pos){
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemImage", mResourceNormal[i]);
				lstImageItem.add(map);
			}
			else{
				HashMap<String, Object> map = new HashMap<String, Object>();
				map.put("ItemImage", mResourceHover[i]);
				lstImageItem.add(map);
			}
		}
		saImageItems.notifyDataSetChanged();
		// For operator 00 the add button is hidden on the password page and shown on the listing
		// page; other pages and other operators leave it unchanged.
		if(mApplication.getGlobalValue("operator.username").equals("00")){
			switch(pos){
			case 2:
				add.setVisibility(View.GONE);
				break;
			case 3:
				add.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
		}
		layout.removeAllViews();
	}

	@Override
	protected void checkValue()
	{
		// Enter does nothing unless the right pane is shown.
		if(handler.isRightShown())
		{
			switch(mCurrentUI){
			// Pages 0 and 1 have no inputs and page 3 only reports success. Any other page
			// validates items in order and stops at the first failure to toast its error, so
			// savePara runs only when all items pass.
			case 0:
			case 1:
				break;
			case 3:
				ToastUtil.toast("操作员修改成功");
				break;
			default:
				for (int i = 0; i < items.size(); i++)
				{
					if (!items.get(i).checkValue())
					{
						ToastUtil.toast(items.get(i).getErrorInfo());
						return;
					}
				}
				savePara();
				break;
			}
		}
	}

	@Override
	public void savePara()
	{
		// Only the last password item writes to the database; the others' savePara are empty.
		for (int i = 0; i < items.size(); i++)
		{
				items.get(i).savePara();
		}
		super.savePara();
		ToastUtil.toast("密码修改成功");
	}

	private void clearEdit()
	{
		// Assumes all four password fields exist, which holds only after addOperPwdItems has built
		// them.
		operNoEt.setText("");
		oldPwdEt.setText("");
		newPwdEtF.setText("");
		newPwdEtS.setText("");
		operNoEt.requestFocus();
	}

	@Override
	protected Dialog onCreateDialog(final int id)
	{
		Dialog dialog = null;
		// Ids below 100 build the delete confirmation, 100 builds the add form, and any other id
		// goes to the base class.
		if (id < 100)
		{
			// Copied when the dialog is built; removeDialog after each use makes the next
			// showDialog(0) rebuild it with the current toDelOper.
			final String oper = toDelOper;
			CustomDialog customDialog = new CustomDialog(this, 0);
			dialog = customDialog;
			customDialog.setInfoText("是否删除该操作员？");
			customDialog.setOnClickListener(new CustomDialog.OnClickListener()
			{

				@Override
				public void onOkClicked()
				{
					String infoText = null;
					// 00 and the operator stored as loginOper cannot be deleted; parseInt turns
					// "00" into 0 for the administrator message, and any other blocked number gets
					// the signed-in message.
					if (oper.equals("00")|| oper.equals(mApplication.getApplicationParameter("loginOper")))
					{
						switch (Integer.parseInt(oper))
						{
							case 0:
								infoText = "不允许删除管理员";
								break;
							default:
								infoText = "不能删已签到操作员";
								break;
						}
						ToastUtil.toast(infoText);
					}
					else
					{
						DatabaseTable table = mApplication.getDatabaseManager().getTable("operator");
						DBRecord record = new DBRecord();
						record.set("username", oper);
						table.deleteObjectRecord(record);
						// updateUI(3) clears items and the layout, then the list is rebuilt from
						// the table.
						updateUI(3);
						addOperInfoItems();
					}
					// Removed on both paths so the next showDialog rebuilds it.
					removeDialog(id);
				}

				@Override
				public void onCancelClicked()
				{
					removeDialog(id);
				}
			});
		}
		else if (id == 100)
		{
			List<String> info = new ArrayList<String>();
			info.add("操作员号：");
			info.add("新密码：");
			info.add("重输新密码：");
			CustomDialog customDialog = new CustomDialog(this, 1);
			dialog = customDialog;
			customDialog.setLabelText(info);
			customDialog.setEditProperty(0, 2, 2);
			customDialog.setEditProperty(1, 3, 4);
			customDialog.setEditProperty(2, 3, 4);
			final CustomDialog dialog2 = customDialog;
			customDialog.setOnClickListener(new CustomDialog.OnClickListener()
			{

				@Override
				public void onOkClicked()
				{
					String operNo = dialog2.getInputEt(0).getText().toString();
					String operPwd1 = dialog2.getInputEt(1).getText().toString();
					String operPwd2 = dialog2.getInputEt(2).getText().toString();
					EditText operEt = dialog2.getInputEt(0);
					EditText operPwdEt1 = dialog2.getInputEt(1);
					EditText operPwdEt2 = dialog2.getInputEt(2);

					// The operator number must be exactly 2 characters and each password exactly
					// 4; a wrong number length clears every field, while a short password only
					// moves focus.
					if (operNo.length() != 2)
					{
						dialog2.getInputEt(0).requestFocus();
						operEt.setText("");
						operPwdEt1.setText("");
						operPwdEt2.setText("");
					}
					else if (operPwd1.length() != 4)
					{
						dialog2.getInputEt(1).requestFocus();
					}
					else if (operPwd2.length() != 4)
					{
						dialog2.getInputEt(2).requestFocus();
					}
					else if (!operPwd1.equals(operPwd2))
					{
						ToastUtil.toast("两次密码输入不一致!", 1, 110, 340);
						dialog2.getInputEt(0).requestFocus();
						operEt.setText("");
						operPwdEt1.setText("");
						operPwdEt2.setText("");
					}
					else
					{
						DatabaseTable table = mApplication.getDatabaseManager().getTable("operator");
						// Existing operators and 99 are refused and the fields cleared; otherwise
						// the record is added, the dialog removed and the list rebuilt.
						if (table.findRecordById(operNo) != null)
						{
							ToastUtil.toast("该操作员已存在!", 1, 110, 340);
							dialog2.getInputEt(0).requestFocus();
							operEt.setText("");
							operPwdEt1.setText("");
							operPwdEt2.setText("");
						}
						else if("99".equals(operNo)){
							ToastUtil.toast("不允许增加该柜员!", 1, 110, 340);
							dialog2.getInputEt(0).requestFocus();
							operEt.setText("");
							operPwdEt1.setText("");
							operPwdEt2.setText("");
						}
						else
						{
							DBRecord record = new DBRecord();
							record.set("username", dialog2.getInputEt(0).getText().toString());
							record.set("password", dialog2.getInputEt(1).getText().toString());
							table.addRecord(record);
							removeDialog(id);
							addOperInfoItems();
						}
					}

				}

				@Override
				public void onCancelClicked()
				{
					removeDialog(id);
				}
			});
		}
		else
		{
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

}
