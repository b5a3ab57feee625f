/*
 * Builds the communication-settings panel: a spinner picks one of six communication types, and
 * each type has its own sub-layout filled with SettingItem rows whose views are added to it.
 * Values are read from and written to the communication parameters held by FinanceApplication.
 * setApplication must run before any other member is used, because it creates the spinner, the
 * rows and the DHCP checkbox. The settingType field is set by whichever layout helper last ran;
 * getItems() and saveHostPara both read it. On every user selection the spinner listener also
 * posts a message to the handler given by setHandler.
 */
package com.landicorp.android.unionpay.setup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.landicorp.android.finance.app.FinanceApplication;
import com.landicorp.android.finance.transaction.communicate.ModemDevice;
import com.landicorp.android.unionpay.R;
import com.landicorp.android.unionpay.base.EditView;

import java.util.ArrayList;
import java.util.List;

public class SetCommLayout extends LinearLayout  {
	/**
	 * These values are spinner positions and also indexes into commTypeName and commType, so they
	 * must stay in the same order as those arrays.
	 */
	public static final int SET_COM_WIRELESS  	= 0;
	public static final int SET_COM_ETH 	  	= 1;
	public static final int SET_COM_MODEM 	  	= 2;
	public static final int SET_COM_WIFI 	  	= 3;
	public static final int SET_COM_NUL_PORT 	= 4;
	public static final int SET_COM_NUL_SOCKET 	= 5;
	
	/**
	 * Parallel arrays: commTypeName holds the labels shown in the spinner and commType holds the
	 * strings stored under the "type" parameter, matched by index.
	 */
	private String commTypeName[] = { "无线", "以太网", "拨号", "WIFI", "串口", "自适应" };
	private String commType[] = { "wireless", "eth", "modem", "wifi", "nul_serialport",
			"nul_socket_free" };
	/**
	 * Parallel arrays for the dial-way spinner: the label at index i is shown and the code at
	 * index i is stored under "modem.dialWay".
	 */
	private String dialWayTypeName[] = { "脉冲", "音频" };
	private String dialWayType[] = { "DP", "DT" };

	/**
	 * Holds the Activity passed to the constructor, so the Wi-Fi button can start an activity
	 * without a new-task flag.
	 */
	private Context mContext;
	private View mainView;
	private Spinner commTypeSp;
	private ListView listView;
	private FinanceApplication mApplication; 
	private LinearLayout layoutWireLess;
	private LinearLayout layoutEth;
	private LinearLayout layoutEthPara;
	private LinearLayout layoutModem;
	private LinearLayout layoutNulPort;
	private LinearLayout layoutNulSocket;
	private LinearLayout layoutWifi;
	/**
	 * Holds the list last returned by getItems(int); an unknown type returns this previous list,
	 * which is null before the first valid call.
	 */
	private List<SettingItem> items;
	private List<SettingItem> wirelessItems;
	private List<SettingItem> ethItems;
	private List<SettingItem> modemItems;
	private List<SettingItem> wifiItems;
	private List<SettingItem> nulSocketItems;
	private List<SettingItem> nulPortItems;
	private Handler handler;
	private LayoutInflater inflater;
	private CheckBox cbDhcp;
	/**
	 * Starts at 0, which is SET_COM_WIRELESS, until updateLayout runs one of the layout helpers.
	 */
	private int settingType;
	
	public SetCommLayout(Context context){
		super(context);
		// The cast throws ClassCastException unless the context is an Activity.
		mContext = (Activity)context;
		inflater = LayoutInflater.from(context);
		// Inflated with no parent and never added to this LinearLayout, so callers must attach the
		// panel through getView.
		mainView = (View)inflater.inflate(R.layout.set_comm_layout,null);
		layoutWireLess = (LinearLayout)mainView.findViewById(R.id.layout_wireless);
		layoutEth = (LinearLayout)mainView.findViewById(R.id.layout_eth);
		layoutEthPara = (LinearLayout)mainView.findViewById(R.id.layout_ethpara);
		layoutModem = (LinearLayout)mainView.findViewById(R.id.layout_modem);
		layoutNulPort = (LinearLayout)mainView.findViewById(R.id.layout_nul_port);
		layoutNulSocket = (LinearLayout)mainView.findViewById(R.id.layout_nul_socket);
		layoutWifi = (LinearLayout)mainView.findViewById(R.id.layout_wifi);
		// Lists stay empty until setApplication; nothing in this class adds rows to nulSocketItems
		// or nulPortItems.
		wirelessItems = new ArrayList<SettingItem>();
		ethItems = new ArrayList<SettingItem>();
		modemItems = new ArrayList<SettingItem>();
		wifiItems = new ArrayList<SettingItem>();
		nulSocketItems = new ArrayList<SettingItem>();
		nulPortItems = new ArrayList<SettingItem>();
	}
	
	/**
	 * Maps a type constant to its row list. For example, getItems(SET_COM_MODEM) returns
	 * modemItems, while getItems(9) falls through the default and returns whatever items last
	 * held.
	 */
	public List<SettingItem> getItems(int settingType) {
		switch (settingType) {
			case SET_COM_WIRELESS:
				items = wirelessItems;
				break;
			case SET_COM_ETH:
				items = ethItems;
				break;
			case SET_COM_MODEM:
				items = modemItems;
				break;
			case SET_COM_WIFI:
				items = wifiItems;
				break;
			case SET_COM_NUL_PORT:
				items = nulPortItems;
				break;
			case SET_COM_NUL_SOCKET:
				items = nulSocketItems;
				break;
			default:
				break;
			}
			return items;
	}
	
	/**
	 * Uses the type chosen by the last updateLayout call, which matches the spinner's position.
	 */
	public List<SettingItem> getItems(){
		return getItems(settingType);
	}
	
	/**
	 * Converts the spinner position into the stored type string; position 2 gives "modem".
	 */
	public String getCommType(){
		return commType[commTypeSp.getSelectedItemPosition()];
	}
	
	public View getView(){
		return mainView;
	}
	
	/**
	 * Triggers the whole view build, so the application must be supplied before getCommType,
	 * saveHostPara or getItems are used.
	 */
	public void setApplication(FinanceApplication application){
		mApplication = application;
		initView();
	}
	
	public void setHandler(Handler handler){
		this.handler = handler;
	}
	/**
	 * Setup order matters. The stored type is selected first, updateLayout then shows the matching
	 * layout and sets settingType, and only then is the listener attached and the rows built.
	 */
	private void initView(){	
		ArrayAdapter<String> commTypeAdapter = new ArrayAdapter<String>(
				this.getContext(), R.layout.my_spinner_item, commTypeName);
		commTypeSp = (Spinner)mainView.findViewById(R.id.spinner_comm_type);
		commTypeAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		commTypeSp.setAdapter(commTypeAdapter);
		// A stored type missing from commType, or a null one, falls back to position 0 (wireless)
		// through getPosition.
		commTypeSp.setSelection(getPosition(commType,
				mApplication.getCommunicationParameter("type")));
		commTypeSp.setFocusable(false);
		// Called directly so the layout and settingType match the stored type even if no selection
		// event arrives.
		updateLayout(commTypeSp.getSelectedItemPosition());
		commTypeSp.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, final View view,
					final int position, long id) {
				updateLayout(position);
				// Every selection change sends what = 0; handler is used without a null check, so
				// setHandler must be called before a selection event reaches this listener.
				Message msg = new Message();
				msg.what = 0;
				handler.sendMessage(msg);
			}

			public void onNothingSelected(AdapterView<?> parent) {

			}
		});
		// Builds rows for four of the six types only; the ethernet build also creates cbDhcp,
		// which saveHostPara relies on.
		addWirelessItems();
		addEthItems();
		addModemItems();
		addWifiItems();
	}
	
	/**
	 * Each case runs a helper that sets settingType and shows exactly one sub-layout; a position
	 * outside 0 to 5 changes nothing.
	 */
	private void updateLayout(int commType){
		switch (commType) {
			case SET_COM_WIRELESS:{
				setCommWireless();
				break;
			}
			case SET_COM_ETH:{
				setCommEth();
				break;
			}
			case SET_COM_MODEM:{
				setCommModem();
				break;
			}
			case SET_COM_WIFI:{
				setWifi();
				break;
			}
			case SET_COM_NUL_PORT:{
				setCommNulPort();
				break;
			}
			case SET_COM_NUL_SOCKET:{
				setCommNulSocket();
				break;
			}
			default:{
				break;
			}
		}
	}
	
	/**
	 * The row colour alternates through EditView.COLOR[index % 2]. The first row uses index 0, and
	 * each later row pre-increments, giving 0, 1, 0, 1 and so on.
	 */
	private void addWirelessItems(){
		int index = 0;
		// Declared final so the APN switch row below can enable or disable these three inputs.
		final CommEditItem apnEditItem = new CommEditItem(this.getContext(),
				mApplication, "APN设置：", "wireless.apn", EditView.COLOR[index % 2]) {
				@Override
				public void initView() {
					setEditProperty(1, 30);
					super.initView();
				}
			};
		wirelessItems.add(apnEditItem);

		final CommEditItem nameEditItem = new CommEditItem(this.getContext(),
				mApplication, "用户名：", "wireless.username", EditView.COLOR[(++index) % 2]) {
				@Override
				public void initView() {
					setEditProperty(1, 39);
					super.initView();
				}
			};
		wirelessItems.add(nameEditItem);

		final CommEditItem pwdEditItem = new CommEditItem(this.getContext(),
				mApplication, "用户密码：", "wireless.password", EditView.COLOR[(++index) % 2]) {
				@Override
				public void initView() {
					setEditProperty(1, 21);
					super.initView();
				}
			};
		wirelessItems.add(pwdEditItem);

		// Keeps the APN, user-name and password inputs enabled only while the switch is on.
		// initView applies the loaded state after super.initView, and onButtonSwitch follows later
		// toggles.
		wirelessItems.add(new SwitchButtonItem(this.getContext(), mApplication,
				"是否启用自定义APN", "wireless.apnEnabled", EditView.COLOR[(++index) % 2]) {

			@Override
			public void initView() {
				super.initView();
				apnEditItem.getEditView().getInputEt()
						.setEnabled(getSwitchButtonState());
				nameEditItem.getEditView().getInputEt()
						.setEnabled(getSwitchButtonState());
				pwdEditItem.getEditView().getInputEt()
						.setEnabled(getSwitchButtonState());
			}

			@Override
			public void onButtonSwitch(boolean isSwitchOn) {
				apnEditItem.getEditView().getInputEt().setEnabled(isSwitchOn);
				nameEditItem.getEditView().getInputEt().setEnabled(isSwitchOn);
				pwdEditItem.getEditView().getInputEt().setEnabled(isSwitchOn);
			}

			@Override
			public String getParameterValue(String parameter){
				return getApplication().getCommunicationParameter(parameter);
			}
			
			// Unlike the edit rows, this row syncs the communication parameters straight away
			// whenever its value is set.
			@Override
			public void setParameterValue(String parameter, String value) {
				getApplication().setCommunicationParameter(parameter, value);
				getApplication().syncCommunicationParameters();
			}
		});

		wirelessItems.add(new CommEditItem(this.getContext(), mApplication, "主机IP设置：",
				"wireless.hostIp", EditView.COLOR[(++index) % 2]) {
			@Override
			public void initView() {
				setEditProperty(4, 15);
				super.initView();
			}

			// The IP rows return true directly after checkIp passes, whereas the port rows below
			// also defer to super.checkValue.
			@Override
			public boolean checkValue() {
				if (!checkIp()) {
					setErrorInfo("主机IP不合法");
					return false;
				} else {
					return true;
				}
			}
		});
		wirelessItems.add(new CommEditItem(this.getContext(), mApplication, "主机端口设置：",
				"wireless.hostPort", EditView.COLOR[(++index) % 2]) {
			@Override
			public void initView() {
				setEditProperty(2, 5);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkPort()) {
					setErrorInfo("主机端口不合法");
					return false;
				} else {
					return super.checkValue();
				}
			}
		});
		wirelessItems.add(new CommEditItem(this.getContext(), mApplication, "备份IP设置：",
				"wireless.bakHostIp", EditView.COLOR[(++index) % 2]) {
			@Override
			public void initView() {
				setEditProperty(4, 15);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkIp()) {
					setErrorInfo("备份IP不合法");
					return false;
				} else {
					return true;
				}
			}
		});
		wirelessItems.add(new CommEditItem(this.getContext(), mApplication, "备份端口设置：",
				"wireless.bakHostPort", EditView.COLOR[(++index) % 2]) {
			@Override
			public void initView() {
				setEditProperty(2, 5);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkPort()) {
					setErrorInfo("备份端口不合法");
					return false;
				} else {
					return super.checkValue();
				}
			}
		});

		// Views are added in list order, so the on-screen order equals the insertion order above.
		for (int i = 0; i < wirelessItems.size(); i++) {
			layoutWireLess.addView(wirelessItems.get(i).getEditView());
		}
	}
	
	/**
	 * The first three rows (local IP, gateway, mask) skip validation and saving while DHCP is
	 * checked. The host and backup rows are then appended starting at colour index 3.
	 */
	private void addEthItems(){
		int index = 0;
		ethItems.add(new CommEditItem(this.getContext(), mApplication, "本机IP设置 ：",
				"eth.localIp", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(4,15);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				// cbDhcp is assigned later in this method; that works because checkValue only runs
				// after the build completes.
				if (!checkIp() && !cbDhcp.isChecked()) {
					setErrorInfo("本机IP不合法");
					return false;
				} else {
					return true;
				}
			}

			// With DHCP on, the typed address is not saved, so the stored value stays as it was.
			@Override
			public void savePara() {
				if (!cbDhcp.isChecked()) {
					super.savePara();
				}
			}
		});
		ethItems.add(new CommEditItem(this.getContext(), mApplication, "网关IP设置：",
				"eth.gateway", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(4, 15);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkIp() && !cbDhcp.isChecked()) {
					setErrorInfo("网关IP不合法");
					return false;
				} else {
					return true;
				}
			}

			@Override
			public void savePara() {
				if (!cbDhcp.isChecked()) {
					super.savePara();
				}
			}
		});
		ethItems.add(new CommEditItem(this.getContext(), mApplication, "子网掩码设置：",
				"eth.mask", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(4, 15);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkIp() && !cbDhcp.isChecked()) {
					setErrorInfo("子网掩码不合法");
					return false;
				} else {
					return true;
				}
			}

			@Override
			public void savePara() {
				if (!cbDhcp.isChecked()) {
					super.savePara();
				}
			}
		});
		// index is passed by value, so the local counter here is not advanced by the four rows
		// added inside.
		addEthernetIpItems(ethItems, index);

		for (int i = 0; i < ethItems.size(); i++) {
			layoutEthPara.addView(ethItems.get(i).getEditView());
		}
		// Looked up from the inflated layout, not created, so the layout must contain
		// checkbox_dhcp.
		cbDhcp = (CheckBox) mainView.findViewById(R.id.checkbox_dhcp);
		cbDhcp.setFocusable(false);
		cbDhcp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				// With DHCP the local IP, gateway and mask items are hidden
				if (isChecked) {
					// Relies on the local IP, gateway and mask rows being at indexes 0 to 2 of
					// ethItems; inserting rows before them would hide the wrong ones.
					for (int i = 0; i < 3; i++) {
						ethItems.get(i).getEditView().setVisibility(View.GONE);
					}
				} else {
					for (int i = 0; i < 3; i++) {
						ethItems.get(i).getEditView().setVisibility(View.VISIBLE);
					}
				}
			}
		});
		// Set after the listener is registered. A stored "true" fires the listener and hides the
		// three rows; "false" leaves the box unchecked and the rows visible.
		cbDhcp.setChecked(mApplication.getCommunicationParameter("eth.useDhcp")
				.equals("true"));
	}
	
	/**
	 * Modem rows: an outside-line prefix, three host phone numbers, an AT command string, the dial
	 * way and the patch, all shown in that order.
	 */
	private void addModemItems(){
		int index = 0;
		modemItems.add(new CommEditItem(this.getContext(), mApplication, "外线号码：",
				"modem.prefix", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(5, 7);
				super.initView();
			}
		});
		modemItems.add(new CommEditItem(this.getContext(), mApplication, "主机电话1：",
				"modem.phone1", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(2, 16);
				super.initView();
			}
		});
		modemItems.add(new CommEditItem(this.getContext(), mApplication, "主机电话2：",
			"modem.phone2", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(2, 16);
				super.initView();
			}
		});
		modemItems.add(new CommEditItem(this.getContext(), mApplication, "主机电话3：",
			"modem.phone3", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(2, 16);
				super.initView();
			}
		});
		modemItems.add(new CommEditItem(this.getContext(), mApplication, "AT指令：",
				"modem.atOnEnable", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(5, 20);
				super.initView();
			}
		});
		// Maps between display labels and stored codes by position. For example, a stored "DT"
		// selects index 1 on load, and saving index 1 writes "DT" back; an unknown stored code
		// selects index 0.
		modemItems.add(new SpinnerItem(this.getContext(), mApplication, "拨号方式：",
			"modem.dialWay", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setSpinnerItems(dialWayTypeName);
				Spinner dialWaySp = this.getEditView().getSpinner();
				dialWaySp.setSelection(getPosition(dialWayType,
						SetCommLayout.this.mApplication.getCommunicationParameter("modem.dialWay")));
				dialWaySp.setFocusable(false);
			}

			// Writes straight to the application under "modem.dialWay" instead of going through
			// the base class's save.
			@Override
			public void savePara() {
				SetCommLayout.this.mApplication.setCommunicationParameter("modem.dialWay",
						dialWayType[this.getEditView().getSpinner().getSelectedItemPosition()]);
			}
		});
		modemItems.add(new CommEditItem(this.getContext(), mApplication, "patch:",
				"modem.patch", EditView.COLOR[index++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(5, 39);
				super.initView();
			}

			// Non-empty text is stored and handed to ModemDevice. Empty text clears the device
			// patch and calls applyPatch, but leaves the stored "modem.patch" parameter untouched.
			@Override
			public void savePara() {
				final String patch = this.getEditView().getInputEt().getText().toString();
				if(patch != null && patch.length() > 0){
					SetCommLayout.this.mApplication.setCommunicationParameter("modem.patch", patch);					
					ModemDevice.getInstance().setPatch(patch);
				}else{
					ModemDevice.getInstance().setPatch(null);
					ModemDevice.getInstance().applyPatch();
				}
			}
		});

		for (int i = 0; i < modemItems.size(); i++) {
			layoutModem.addView(modemItems.get(i).getEditView());
		}
	}
	
	/**
	 * Wi-Fi reuses the eth.* host keys through addEthernetIpItems, so its rows and the ethernet
	 * rows edit the same four stored parameters through separate views.
	 */
	private void addWifiItems(){
		int index = 0;

		addEthernetIpItems(wifiItems, index);

		for (int i = 0; i < wifiItems.size(); i++) {
			layoutWifi.addView(wifiItems.get(i).getEditView());
		}
		// Opens the system Wi-Fi settings screen, using the Activity kept in mContext.
		Button btn = (Button) mainView.findViewById(R.id.button_scan_wifi);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mContext.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
	}
	
	/**
	 * Appends host IP, host port, backup IP and backup port rows under the eth.* keys. j is the
	 * starting colour index, and the items parameter shadows the field of the same name.
	 */
	private void addEthernetIpItems(final List<SettingItem> items,int j){
		items.add(new CommEditItem(this.getContext(), mApplication, "主机IP设置：",
				"eth.hostIp", EditView.COLOR[j++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(4, 15);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkIp()) {
					setErrorInfo("主机IP不合法");
					return false;
				} else {
					return true;
				}
			}
		});

		items.add(new CommEditItem(this.getContext(), mApplication, "主机端口设置：",
				"eth.hostPort", EditView.COLOR[j++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(2,5);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkPort()) {
					setErrorInfo("主机端口不合法");
					return false;
				} else {
					return super.checkValue();
				}
			}
		});

		items.add(new CommEditItem(this.getContext(), mApplication, "备份IP设置：",
				"eth.bakHostIp", EditView.COLOR[j++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(4, 15);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkIp()) {
					setErrorInfo("备份IP不合法");
					return false;
				} else {
					return true;
				}
			}
		});

		items.add(new CommEditItem(this.getContext(), mApplication, "备份端口设置：",
				"eth.bakHostPort", EditView.COLOR[j++ % 2]) {
			@Override
			public void initView() {
				setEditProperty(2, 5);
				super.initView();
			}

			@Override
			public boolean checkValue() {
				if (!checkPort()) {
					setErrorInfo("备份端口不合法");
					return false;
				} else {
					return super.checkValue();
				}
			}
		});
	}
	
	/**
	 * Stores the selected type string, then copies the active type's host keys into the shared
	 * host.ip, host.port, host.ip2 and host.port2. Modem and both nul types store only the type.
	 * Values are read from the application's stored parameters, not from the input fields, so
	 * edits are copied only if they were stored before this call.
	 */
	public void saveHostPara() {
		mApplication.setCommunicationParameter("type",
				commType[commTypeSp.getSelectedItemPosition()]);
		switch (settingType) {
		case SET_COM_WIRELESS: {
			mApplication.setCommunicationParameter("host.ip", getCommParameter("wireless.hostIp"));
			mApplication.setCommunicationParameter("host.port", getCommParameter("wireless.hostPort"));
			mApplication.setCommunicationParameter("host.ip2", getCommParameter("wireless.bakHostIp"));
			mApplication.setCommunicationParameter("host.port2",getCommParameter("wireless.bakHostPort"));
			break;
		}
		case SET_COM_ETH: {
			// Written as the strings "true" and "false", the same format addEthItems compares
			// against when loading.
			if (cbDhcp.isChecked()) {
				mApplication.setCommunicationParameter("eth.useDhcp", "true");
			} else {
				mApplication.setCommunicationParameter("eth.useDhcp", "false");
			}
		}
		// falls through: Ethernet and WIFI share the eth host settings
		case SET_COM_WIFI: {
			mApplication.setCommunicationParameter("host.ip", getCommParameter("eth.hostIp"));
			mApplication.setCommunicationParameter("host.port", getCommParameter("eth.hostPort"));
			mApplication.setCommunicationParameter("host.ip2", getCommParameter("eth.bakHostIp"));
			mApplication.setCommunicationParameter("host.port2", getCommParameter("eth.bakHostPort"));
			break;
		}
			default:
				break;
		}
	}

	/**
	 * Reads through the application, so it returns whatever is currently stored for the key.
	 */
	private String getCommParameter(String parameter) {
		return mApplication.getCommunicationParameter(parameter);
	}

	/**
	 * Each of the six set helpers records its type in settingType and makes its own sub-layout the
	 * only visible one of the six; they must stay in step, or two panels could show at once.
	 */
	private void setCommWireless() {
		this.settingType = SET_COM_WIRELESS;
		layoutWireLess.setVisibility(View.VISIBLE);
		layoutEth.setVisibility(View.GONE);
		layoutModem.setVisibility(View.GONE);
		layoutNulPort.setVisibility(View.GONE);
		layoutNulSocket.setVisibility(View.GONE);
		layoutWifi.setVisibility(View.GONE);
	}

	private void setCommEth() {
		this.settingType = SET_COM_ETH;
		layoutEth.setVisibility(View.VISIBLE);
		layoutWireLess.setVisibility(View.GONE);
		layoutModem.setVisibility(View.GONE);
		layoutNulPort.setVisibility(View.GONE);
		layoutNulSocket.setVisibility(View.GONE);
		layoutWifi.setVisibility(View.GONE);
	}

	private void setCommModem() {
		this.settingType = SET_COM_MODEM;
		layoutModem.setVisibility(View.VISIBLE);
		layoutWireLess.setVisibility(View.GONE);
		layoutEth.setVisibility(View.GONE);
		layoutNulPort.setVisibility(View.GONE);
		layoutNulSocket.setVisibility(View.GONE);
		layoutWifi.setVisibility(View.GONE);
	}

	private void setCommNulSocket() {
		this.settingType = SET_COM_NUL_SOCKET;
		layoutModem.setVisibility(View.GONE);
		layoutWireLess.setVisibility(View.GONE);
		layoutEth.setVisibility(View.GONE);
		layoutNulPort.setVisibility(View.GONE);
		layoutNulSocket.setVisibility(View.VISIBLE);
		layoutWifi.setVisibility(View.GONE);
	}

	private void setCommNulPort() {
		this.settingType = SET_COM_NUL_PORT;
		layoutModem.setVisibility(View.GONE);
		layoutWireLess.setVisibility(View.GONE);
		layoutEth.setVisibility(View.GONE);
		layoutNulPort.setVisibility(View.VISIBLE);
		layoutNulSocket.setVisibility(View.GONE);
		layoutWifi.setVisibility(View.GONE);

	}

	private void setWifi() {
		this.settingType = SET_COM_WIFI;
		layoutModem.setVisibility(View.GONE);
		layoutWireLess.setVisibility(View.GONE);
		layoutEth.setVisibility(View.GONE);
		layoutNulPort.setVisibility(View.GONE);
		layoutNulSocket.setVisibility(View.GONE);
		layoutWifi.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Linear search that returns the first index whose entry equals str. For example,
	 * getPosition(commType, "eth") returns 1, while a missing or null str returns 0, so an unknown
	 * value selects the first entry.
	 */
	private  int getPosition(String[] list, String str) {
		for (int i = 0; i < list.length; i++) {
			if (list[i].equals(str)) {
				return i;
			}
		}
		return 0;
	}
}
