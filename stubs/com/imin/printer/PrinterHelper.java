// Stand-in for the iMin printer SDK, a device SDK that no registry here serves. Its printer is
// ready (status 0) only between initPrinterService and deInitPrinterService, and it puts on its
// paper, as text, what it is asked to print. Only the members that PrinterManager calls.
package com.imin.printer;

import android.content.Context;
import android.util.Log;

public class PrinterHelper {
    private static final PrinterHelper INSTANCE = new PrinterHelper();

    public final StringBuilder paper = new StringBuilder();
    private boolean initialised;

    public static PrinterHelper getInstance() {
        return INSTANCE;
    }

    public void initPrinterService(Context context) {
        initialised = true;
    }

    public void deInitPrinterService(Context context) {
        initialised = false;
    }

    /** 0 when ready, -1 when the printer service is not initialised. */
    public int getPrinterStatus() {
        return initialised ? 0 : -1;
    }

    public void setTextBitmapSize(int size) {
    }

    public void printText(String text, Object callback) {
        paper.append(text);
        Log.i("IminPaper", text);
    }

    public void printTextBitmapWithAli(String text, int alignment, Object callback) {
        printText(text + "\n", callback);
    }

    public void printColumnsText(String[] texts, int[] widths, int[] aligns, int[] sizes, Object callback) {
        printText(String.join(" ", texts) + "\n", callback);
    }

    public void setQrCodeSize(int size) {
    }

    public void printQrCodeWithAlign(String data, int alignment, Object callback) {
        printText("[QR " + data + "]\n", callback);
    }
}
