// Stand-in for the Sunmi printer service's binder interface, a device SDK that no registry here
// serves. Only the members that PrinterManager calls; its callers pass null for every callback.
package com.sunmi.peripheral.printer;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface SunmiPrinterService extends IInterface {
    void setAlignment(int alignment, Object callback) throws RemoteException;

    void setFontSize(float fontSize, Object callback) throws RemoteException;

    void printText(String text, Object callback) throws RemoteException;

    void printColumnsText(String[] texts, int[] widths, int[] aligns, Object callback) throws RemoteException;

    void printQRCode(String data, int moduleSize, int errorLevel, Object callback) throws RemoteException;

    int updatePrinterState() throws RemoteException;

    /** The service side: a Binder that answers this interface to a caller in the same process. */
    abstract class Stub extends Binder implements SunmiPrinterService {
        private static final String DESCRIPTOR = "com.sunmi.peripheral.printer.SunmiPrinterService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SunmiPrinterService asInterface(IBinder binder) {
            return binder == null ? null : (SunmiPrinterService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
