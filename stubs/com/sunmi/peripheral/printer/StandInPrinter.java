// Stand-in for a Sunmi terminal's printer, a device: the host hands it to the bind of
// woyou.aidlservice.jiuiv5, and it puts on its paper, as text, what it is asked to print.
package com.sunmi.peripheral.printer;

import android.util.Log;

public class StandInPrinter extends SunmiPrinterService.Stub {
    public final StringBuilder paper = new StringBuilder();

    @Override
    public void setAlignment(int alignment, Object callback) {
    }

    @Override
    public void setFontSize(float fontSize, Object callback) {
    }

    @Override
    public void printText(String text, Object callback) {
        paper.append(text);
        Log.i("SunmiPaper", text);
    }

    @Override
    public void printColumnsText(String[] texts, int[] widths, int[] aligns, Object callback) {
        printText(String.join(" ", texts) + "\n", callback);
    }

    @Override
    public void printQRCode(String data, int moduleSize, int errorLevel, Object callback) {
        printText("[QR " + data + "]\n", callback);
    }

    /** 0: idle, nothing left to print. */
    @Override
    public int updatePrinterState() {
        return 0;
    }
}
