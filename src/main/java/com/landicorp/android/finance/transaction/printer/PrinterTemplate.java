/*
 * Defines a printable template that runs its logic items against a LogicContext on the terminal
 * printer, split into optional sheets and paused or resumed through a listener. Each print() call
 * builds a TemplatePrintProgress, clears the named print buffers and stores a FlushOperator so
 * that flush items can push output in the middle of a print. The progress reads the mode and sheet
 * list once, then runs the items through PrinterContextProxy, which exposes the Printer as the
 * extra parameter. Finish, no-paper and error codes go to OnPrintStateChangeListener with a
 * ResumeRequest that continues or cancels the job.
 */
package com.landicorp.android.finance.transaction.printer;

import android.content.Context;

import com.landicorp.android.eptapi.device.Printer;
import com.landicorp.android.eptapi.exception.RequestException;
import com.landicorp.android.eptapi.utils.PausableHandler;
import com.landicorp.android.finance.transaction.DataManager;
import com.landicorp.android.finance.transaction.data.ValueGetter;
import com.landicorp.android.finance.transaction.data.ValueGetterCreator;
import com.landicorp.android.finance.transaction.database.DatabaseManager;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicContext;
import com.landicorp.android.finance.transaction.xmlparser.logic.LogicIterator;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PrinterTemplate extends NamedFontItem implements PrintBufferManager {
	public String getName() {
		return name;
	}

	void setName(String name) {
		this.name = name;
	}

	private String name;
	/**
	 * Evaluated against the data manager when printing starts; a null getter or null value turns
	 * sheet splitting off.
	 */
	private ValueGetter sheets;
	/**
	 * Evaluated to a "|"-separated flag string; when it is null both pause flags keep their
	 * default of true.
	 */
	private ValueGetter printMode;

	void setSheets(String strSheets) {
		this.sheets = ValueGetterCreator.create(strSheets);
	}
	void setMode(String strMode) {
		this.printMode = ValueGetterCreator.create(strMode);
	}
	@Override
	public void doPrint(Printer printer, LogicContext context) throws Exception {
		resetStack();
		// Only a template with no font of its own gets this default: 1x1 scale, 24x12 ASCII, 24x24
		// Hanzi glyphs and a line gap of 6.
		if(!hasFormat()){
			Printer.Format f=new Printer.Format();
			f.setAscScale(Printer.Format.ASC_SC1x1);
			f.setHzScale(Printer.Format.HZ_SC1x1);
			f.setAscSize(Printer.Format.ASC_DOT24x12);
			f.setHzSize(Printer.Format.HZ_DOT24x24);
			f.setYSpace(6);
			setFormat(f);
		}
		super.doPrint(printer, context);
	}

	public void print(final LogicContext context,PausableHandler handler, OnPrintStateChangeListener listener) {
		TemplatePrintProgress p = new TemplatePrintProgress(handler, context, listener);
		try {
			// Buffers from an earlier run are dropped so each print starts with empty append
			// buffers.
			namedBuffers = null;
			flushOp = p.new FlushOperator();

			p.start(this.hasFlushItem);
		} catch (RequestException e) {
			namedBuffers = null;
			flushOp = null;
			listener.onServiceCrash();

		}

	}
	public void print(final LogicContext context, OnPrintStateChangeListener listener) {
		TemplatePrintProgress p = new TemplatePrintProgress( context, listener);
		try {
			namedBuffers = null;
			flushOp = p.new FlushOperator();
			p.start(this.hasFlushItem);
		} catch (RequestException e) {
			namedBuffers = null;
			flushOp = null;
			listener.onServiceCrash();
		}
	}

    /**
     * Works only while a print is running, because flushOp is set by print() and cleared when the
     * job ends, is cancelled through request, or crashes. After the flush, auto-truncation is
     * turned off again and the template font is re-applied to the printer.
     */
    protected boolean flush() throws Exception {
        boolean ret;
        ret=flushOp.flush() ;
        Printer.getInstance().setAutoTrunc(false);
        refreshFormat(Printer.getInstance());
        return ret;
    }

	private TemplatePrintProgress.FlushOperator flushOp;

	private class TemplatePrintProgress extends Printer.Progress {
		private int currentSheetIndex;
		private LogicContext context;
		private OnPrintStateChangeListener listener;

		/**
		 * Makes the mode and sheets be read once per progress, so a restart for the next sheet or
		 * a resume keeps currentSheetIndex.
		 */
		private boolean isInited;
		private String[] sheetList;
		private boolean pauseOnNoPaper = true;
		private boolean pauseOnSheetEnd =true;
		private boolean useSheets = true;

		public TemplatePrintProgress(PausableHandler handler, LogicContext context, OnPrintStateChangeListener listener) {
			super(handler);
			this.context = context;
			this.listener = listener;
		}

		public TemplatePrintProgress(LogicContext context, OnPrintStateChangeListener listener) {
			super();
			this.context = context;
			this.listener = listener;
		}

		@Override
		public void onCrash() {
			namedBuffers = null;
			flushOp = null;
			listener.onServiceCrash();
		}

		// 240 and 244 are reported as "no paper"
		protected void onFlushError(int errorCode){
			switch(errorCode){
				case 240:
				case 244:
					// A paper-out during a flush gets requestOnFlushError, which resumes this
					// progress instead of starting it again.
					listener.onNoPaper(pauseOnNoPaper ? requestOnFlushError : null);
					break;
				default:
					listener.onPrintError(errorCode, requestOnFlushError);

			}

		}
		public void onFinish(int errorCode) {
			switch (errorCode) {
				case 0:

					if (useSheets) {
						// For sheets "A|B|C", finishing index 0 or 1 offers request only if
						// pauseOnSheetEnd is set; finishing index 2 passes null because nothing is
						// left.
						if (currentSheetIndex < sheetList.length - 1) {
							listener.onSheetPrintFinish(currentSheetIndex, sheetList[currentSheetIndex], pauseOnSheetEnd ? request : null);
						} else {
							listener.onSheetPrintFinish(currentSheetIndex, sheetList[currentSheetIndex],null);
						}
					}
					// With sheets off, or after the last sheet, the job ends and its buffers and
					// flush operator are released.
					if (!useSheets || currentSheetIndex>=sheetList.length-1) {
						namedBuffers = null;
						flushOp = null;
						listener.onPrintFinish();
					} else {
						currentSheetIndex++;
						saveSheetName();
						// Without a pause the next sheet starts at once; otherwise the listener
						// resumes it through request.
						if(!pauseOnSheetEnd){
							try {
								start();
							} catch (RequestException e) {
								onCrash();
							}
						}

					}
					break;
				case 240:
				case 244:
					listener.onNoPaper(pauseOnNoPaper ? request : null);
					break;
				default:
					listener.onPrintError(errorCode, request);

			}
		}

		public void doPrint(Printer printer) throws Exception{
			try {

				if (!isInited) {
					if (printMode != null) {
						String strMode = printMode.getValue(context.getDataManager());
						// Example: "PAUSE_ON_SHEET_END" alone sets pauseOnSheetEnd to true and
						// pauseOnNoPaper to false, because any flag not listed becomes false.
						if (strMode != null) {
							List<String> allMode= Arrays.asList(strMode.split("[|]"));
							pauseOnSheetEnd = allMode.contains("PAUSE_ON_SHEET_END");
							pauseOnNoPaper = allMode.contains("PAUSE_ON_NO_PAPER");
						}
					}
					if (sheets == null) {
						useSheets = false;
					} else {
						String strSheets = sheets.getValue(context.getDataManager());
						if (strSheets == null) useSheets = false;
						else {
							// A sheet string of "A|B" gives two sheets, so the items run twice,
							// once per sheet name.
							sheetList = strSheets.split("[|]");
							currentSheetIndex = 0;
							saveSheetName();
						}
					}

					isInited = true;
				}

			printer.setAutoTrunc(false);

			// The proxy lets the items reach this Printer through getExtraParameter() while every
			// other call goes to the real context.
			excute(new PrinterContextProxy(context,printer));
			}catch(Exception e){
				// Any exception from evaluating or printing is logged and then passed on to the
				// caller.
				e.printStackTrace() ;
				throw e;
			}

		}

		/**
		 * Stores the active sheet name in the data manager under a fixed key, so values read
		 * during the next run of the items can see which sheet is printing.
		 */
		private void saveSheetName() {
			context.getDataManager().setValue("#printer_template.current.sheetname", sheetList[currentSheetIndex]);
		}

		/**
		 * Handed out after a sheet ends or a print error occurs; resume starts the progress again,
		 * and a failed start is handled as a crash.
		 */
		private OnPrintStateChangeListener.ResumeRequest request = new OnPrintStateChangeListener.ResumeRequest() {

			public void resume() {
				try {
					start();

				} catch (RequestException e) {
					onCrash();
				}
			}

			public void cancel() {
				// abort() is called only for templates that contain a flush item, while the
				// buffers are cleared in every case.
				if(hasFlushItem){
					abort();
				}
				namedBuffers = null;
				flushOp=null;
			}
		};


		private OnPrintStateChangeListener.ResumeRequest requestOnFlushError = new OnPrintStateChangeListener.ResumeRequest() {

			public void resume() {
				TemplatePrintProgress.this.resume();
			}

			public void cancel() {
				abort();
			}
		};

		public boolean doFlush(Printer printer) throws RequestException {
			return flush(printer);
		}
		/**
		 * Lets PrinterTemplate.flush() reach the protected flush of the running progress, always
		 * on the shared Printer instance.
		 */
		public class FlushOperator {
			boolean flush() throws RequestException {
				return doFlush(Printer.getInstance());

			}
		}

	}


 	/**
 	 * Forwards all LogicContext calls to the wrapped context; only getExtraParameter differs,
 	 * returning the printer.
 	 */
 	static class PrinterContextProxy implements LogicContext {
		private LogicContext context;
		private Printer printer;

		public PrinterContextProxy(LogicContext context, Printer printer) {
			super();
			this.context = context;
			this.printer = printer;
		}

		public LogicIterator getList(String name) {
			return context.getList(name);
		}

		public String getValue(String name) {
			return context.getValue(name);
		}

		public void setValue(String name, String value) {
			context.setValue(name, value);
		}

		public DataManager getDataManager() {
			return context.getDataManager();
		}

		public DatabaseManager getDBManager() {
			return context.getDBManager();
		}

		public Context getBaseContext() {
			return context.getBaseContext();
		}

		public Object getExtraParameter() {
			return printer;
		}

	}

	/**
	 * Each callback that has a ResumeRequest may get null, meaning the job cannot be resumed from
	 * that point.
	 */
	public interface OnPrintStateChangeListener {

		public void onSheetPrintFinish(int currentSheet, String sheetName, ResumeRequest request);
		public void onNoPaper(ResumeRequest request);
		public void onPrintError(int errorCode, ResumeRequest request);
		public void onServiceCrash();
		public void onPrintFinish();

		public interface ResumeRequest {
			public void resume();

			public void cancel();
		}
	}

	/**
	 * Set by the parser when a flush tag appears; print() passes it to start() and request.cancel
	 * checks it.
	 */
	private boolean hasFlushItem;



	boolean hasFlushItem() {
		return hasFlushItem;
	}

	void setHasFlushItem(boolean hasFlushItem) {
		this.hasFlushItem = hasFlushItem;
	}


	/**
	 * Null until the first buffer is requested in a print run; reset to null at the start and end
	 * of each run.
	 */
	private Map<String, PrintBuffer> namedBuffers;

	/**
	 * Returns the buffer already stored under this name, or creates and stores a new one, so two
	 * append items that use the same name share one buffer.
	 */
	public PrintBuffer createOrOpenPrintBuffer(String name) {

		PrintBuffer buffer = null;
		if (namedBuffers == null) {
			namedBuffers = new HashMap<String, PrintBuffer>();
		} else {
			buffer = namedBuffers.get(name);
		}

		if (buffer == null) {
			namedBuffers.put(name, buffer = new PrintBuffer());
		}
		return buffer;
	}

	/**
	 * Never creates a buffer: it returns null before any buffer exists or when the name is
	 * unknown.
	 */
	public PrintBuffer openPrintBuffer(String name) {
		return namedBuffers == null ? null
				: namedBuffers.get(name);
	}
}
