/*
 * Describes where a soft PIN keypad sits on screen: one rectangle for the keypad area, measured
 * from the screen, and one rectangle plus key code for each button, measured from that area. Both
 * classes are plain data holders with public fields, which callers set through the constructors or
 * assign directly.
 */
package com.landicorp.pinpad;

/**
 * 软密盘布局
 */
public class SoftPinpadLayout {
	// 软键盘按键数量最大值
	public static final int SOFT_PINPAD_MAX_BTNS_NUM = 16;
	public int mX = 0; // 软键盘区域左上角坐标（相对屏幕位置）——x坐标
	public int mY = 0; // 软键盘区域左上角坐标（相对屏幕位置）——y坐标
	public int mWidth = 0; // 软键盘区域宽度
	public int mHeight = 0; // 软键盘区域高度
	public int mBtnsNum = 0; // 软键盘按键数量
	public PinButtonLayout mPinButtonLayoutList[] = null; // 软键盘按键布局

	/**
	 * 单个按键布局
	 */
	public static class PinButtonLayout {
		public int mX = 0; // 按键区域左上角坐标（相对于软键盘区域）——x坐标
		public int mY = 0; // 按键区域左上角坐标（相对于软键盘区域）——y坐标
		public int mWidth = 0; // 按键区域宽度
		public int mHeight = 0; // 按键区域高度
		/**
		 * 键码
		 */
		public int mKeyCode = 0;
		public PinButtonLayout(int X, int Y, int Width, int Height, int Code  ) {
			mX = X; mY = Y; mWidth = Width; mHeight = Height; mKeyCode = Code;
		}
		public PinButtonLayout() { }
	}

	/**
	 * Keeps the caller's array reference as it is and does not check mBtnsNum against the array's
	 * length.
	 */
	public SoftPinpadLayout(int X, int Y, int Width, int Height, int btnsNum , PinButtonLayout[] btnLayoutList  ) {
		mX = X; mY = Y; mWidth = Width; mHeight = Height; mBtnsNum = btnsNum; mPinButtonLayoutList = btnLayoutList;
	}
	public SoftPinpadLayout( int X, int Y, int Width, int Height, int btnsNum ) {
		mX = X; mY = Y; mWidth = Width; mHeight = Height; mBtnsNum = btnsNum;
		// Always allocates all 16 slots and fills each with a zeroed button, whatever btnsNum is.
		// As a result, mBtnsNum can be smaller than the array length.
		mPinButtonLayoutList = new PinButtonLayout[SOFT_PINPAD_MAX_BTNS_NUM];
		for(int i=0; i<SOFT_PINPAD_MAX_BTNS_NUM; i++ ) {
			mPinButtonLayoutList[i] = new PinButtonLayout();
		}
	}
	public SoftPinpadLayout() {
		mPinButtonLayoutList = new PinButtonLayout[SOFT_PINPAD_MAX_BTNS_NUM];
		for(int i=0; i<SOFT_PINPAD_MAX_BTNS_NUM; i++ ) {
			mPinButtonLayoutList[i] = new PinButtonLayout();
		}
	}

}
