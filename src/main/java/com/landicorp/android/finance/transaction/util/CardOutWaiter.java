/*
 * Polls a card reader on a background thread until the card is removed, the wait is aborted, or a
 * timeout passes, and calls onCardOut only when removal is actually seen. Each wait method first
 * calls abort() to stop any earlier poll thread, then checks once and reports the result through
 * onFirstCheck; with no card present it returns without starting a thread, and if that first check
 * throws, the thread is still started. The poll thread and abort() share the volatile isAbort flag
 * and the waitThread field. Subclasses supply onCardOut and may override isAbort, onQueryInterval
 * and onFirstCheck.
 */
package com.landicorp.android.finance.transaction.util;

import com.landicorp.android.eptapi.device.InsertCardReader;
import com.landicorp.android.eptapi.device.RFCardReader;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.Log;

/**
 * 拔卡检测器
 *
 */
public abstract class CardOutWaiter {

	private Thread waitThread;
	private volatile boolean isAbort;
	private int interval = 50;

	public void setQueryInterval(int millis) {
		interval = millis;
	}



	/**
	 * Counts RF polls that still found a card; the insert-card loop never increments it, and
	 * nothing here resets it between waits.
	 */
	private int queryTimes = 0;



	public int getQueryTimes() {
		return queryTimes;
	}

	/**
	 * Synchronized together with abort(), so two waits cannot start threads at the same time; the
	 * abort() call inside is allowed because the monitor is reentrant.
	 */
	public synchronized void waitInsertCardOut(final int timeout) {
		abort();
		try {
			if (!InsertCardReader.getInstance().isCardExists())
			{
				onFirstCheck(false);
				return;
			}
			onFirstCheck(true);

		} catch (RequestException e1) {
			e1.printStackTrace();
		}
		waitThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					long startTime = System.currentTimeMillis();
					while (true)
					{

						boolean isCardExist = InsertCardReader.getInstance().isCardExists();
						// Timeout is in milliseconds, and zero or less means no limit. For
						// example, with a timeout of 3000 and a startTime of 1000, the loop stops
						// at the first poll after the clock passes 4000.
						if (!isCardExist || isAbort || CardOutWaiter.this.isAbort() || (timeout > 0 && timeout + startTime < System.currentTimeMillis()))
						{
							if (!isCardExist)
							{
								Log.d("CardOutWaiter", "-------------------------------onCardOut------------------------------");
								CardOutWaiter.this.onCardOut();
							}
							isAbort = false;
							break;
						}
						onQueryInterval();
						try
						{
							Thread.sleep(interval);
						}
						catch (InterruptedException e)
						{
						}
					}
				}
				catch (RequestException e)
				{
					e.printStackTrace();
				}
				waitThread = null;
			}
		};
		waitThread.start();
	}

	/**
	 * Unlike the insert-card loop, the abort and timeout checks run only while the card is still
	 * present, and a missing card ends the loop at once.
	 */
	public synchronized void waitRFCardOut(final int timeout) {
		abort();
		try {
			if (!RFCardReader.getInstance().exists())
			{
				onFirstCheck(false);
				return;
			}
			onFirstCheck(true);
		} catch (RequestException e1) {
			e1.printStackTrace();
		}
		waitThread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					long startTime = System.currentTimeMillis();
					boolean isCardExist = false;
					while (true)
					{
						isCardExist = RFCardReader.getInstance().exists();
						if (isCardExist)
						{
						    queryTimes++;
							if (isAbort || CardOutWaiter.this.isAbort() || (timeout > 0 && timeout + startTime < System.currentTimeMillis()))
                            {
                                break;
                            }
							onQueryInterval();
						}
						else
						{
							break;
						}
						try
						{
							Thread.sleep(interval);
						}
						catch (InterruptedException e)
						{
						}
					}
					if (!isCardExist)
					{
						Log.d("CardOutWaiter", "-------------------------------onCardOut------------------------------");
						CardOutWaiter.this.onCardOut();
					}
					isAbort = false;
				}
				catch (RequestException e)
				{
					e.printStackTrace();
				}
				waitThread = null;
			}
		};
		waitThread.start();
	}



	protected void onQueryInterval()
	{}

	/**
	 * The local copy keeps the alive checks on one thread object. The method sets isAbort and then
	 * busy-waits in 50 ms steps until the poll thread exits. It clears the flag afterwards so that
	 * the next wait starts unaborted. Interrupts during the wait are ignored, so the caller blocks
	 * for up to one poll interval plus one reader query.
	 */
	public synchronized void abort() {
		// local copy: the wait thread clears the field when it finishes
		Thread thread = waitThread;
		if (thread != null && thread.isAlive()) {
			isAbort = true;

			while (thread.isAlive()) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {

				}
			}

			isAbort = false;
		}
	}

	/**
	 * Hook that lets a subclass end a wait from its own state; the poll loops check it alongside
	 * isAbort.
	 */
	protected boolean isAbort()
	{return false;}

	protected abstract void onCardOut();
	protected void onFirstCheck(boolean isExists)
	{}
}
