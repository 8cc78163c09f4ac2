/*
 * Prints a cash-desk receipt on the device's built-in printer, picking one of three printer
 * libraries from Build.MANUFACTURER (plus Build.MODEL for the MyPOS group). printReceipt is the
 * single entry point: it stores the currency in a field, raises the static isPrinting flag, and
 * passes its arguments to one branch. Each branch prints the same layout: a header, a table built
 * from the JSON transaction array with a running balance and a euro column, a QR code, a generated
 * code and a timestamp. The Sunmi service must be bound in the constructor before printing works,
 * and iMin is initialised there too. MyPOS instead collects commands into a list and broadcasts
 * them as JSON, and cleanup releases the Sunmi binding and the iMin service.
 */
package com.Pririro.FC_CashDesk;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.google.gson.Gson;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.imin.printer.PrinterHelper;
import com.fenlalio.smartsdk.MyPOSAPI;
import com.fenlalio.smartsdk.print.PrinterCommand;
import com.sunmi.peripheral.printer.SunmiPrinterService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PrinterManager {
    private static final String TAG = "PrinterManager";
    /**
     * Static, so it is shared by every instance. printReceipt sets it to true, and each branch
     * clears it on its own schedule: at once for Sunmi and iMin, after 60 seconds or on an
     * exception for MyPOS, and immediately for unsupported devices.
     */
    public static boolean isPrinting;

    private final Context context;
    /**
     * Stays null until the bound service connects and returns to null on disconnect. Sunmi
     * printing checks it and does nothing while it is null.
     */
    private SunmiPrinterService sunmiPrinterService;
    private final PrinterHelper iminPrinterHelper;
    /**
     * Final, so both constructor branches must assign it. It is non-null only on Sunmi devices,
     * and cleanup relies on that before unbinding.
     */
    private final ServiceConnection connService;
    /**
     * Written by printReceipt before any formatting method runs. Every amount column reads it, so
     * those methods must not be called on their own.
     */
    private String systemCurrency;

    /**
     * Manufacturer checks are case-insensitive substring matches. The iMin helper singleton is
     * always fetched but only initialised on iMin devices, and the Sunmi connection only exists on
     * Sunmi devices.
     */
    public PrinterManager(Context context) {
        this.context = context;
        iminPrinterHelper = PrinterHelper.getInstance();
        // Initialize iMin printer if applicable
        if (Build.MANUFACTURER.toLowerCase().contains("imin")) {
            iminPrinterHelper.initPrinterService(context);
        }
        // Initialize Sunmi printer if applicable
        if (Build.MANUFACTURER.toLowerCase().contains("sunmi")) {
            connService = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    sunmiPrinterService = SunmiPrinterService.Stub.asInterface(service);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                    sunmiPrinterService = null;
                }
            };
            // Binding is asynchronous. A printReceipt call made before onServiceConnected fires
            // finds sunmiPrinterService null and prints nothing.
            bindSunmiPrinterService();
        } else {
            connService = null; // No Sunmi printer service to bind
        }
    }

    /**
     * Returns true for any manufacturer containing "mypos", or for a few manufacturer/model
     * substring pairs. Example: a manufacturer containing "xgd" matches only when the model also
     * contains "n96".
     */
    private boolean isMyPOSDevice() {
        String manufacturer = Build.MANUFACTURER.toLowerCase();
        String model = Build.MODEL.toLowerCase();

        return manufacturer.contains("mypos") ||
                (manufacturer.contains("nexgo") && (model.contains("carbon") || model.contains("n86"))) ||
                (manufacturer.contains("qualcom") && (model.contains("pro") || model.contains("f20"))) ||
                (manufacturer.contains("xgd") && model.contains("n96")) ||
                (manufacturer.contains("alps") && model.contains("un20"));
    }
    private void bindSunmiPrinterService() {
        Intent intent = new Intent();
        intent.setPackage("woyou.aidlservice.jiuiv5");
        intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
        // BIND_AUTO_CREATE starts the service if it is not running. The explicit package and
        // action select the printer service to bind.
        context.bindService(intent, connService, Context.BIND_AUTO_CREATE);
    }

    /**
     * The chain is tested in order Sunmi, iMin, then MyPOS, so a device whose manufacturer matches
     * an earlier test never reaches a later one. The type and cb arguments choose the
     * amount-header label and the code prefix further down.
     */
    public void printReceipt(String systemCurrency, String line1, String line2, String footer, int type, JSONArray mList, double amount, int cb) {
        this.systemCurrency = systemCurrency;
        isPrinting = true; // Start printing process
        if (Build.MANUFACTURER.toLowerCase().contains("sunmi")) {
            printReceiptSunmi(line1, line2, footer, type, mList, amount, cb);
            // The flag is cleared as soon as printReceiptSunmi returns, even though the completion
            // poll it started may clear it again later.
            isPrinting = false;
        } else if (Build.MANUFACTURER.toLowerCase().contains("imin")) {
            printReceiptImin(line1, line2, footer, type, mList, amount, cb);
            isPrinting = false;
        } else if (isMyPOSDevice()) {
            // Only the MyPOS branch catches exceptions here. On success it leaves isPrinting true
            // for the delayed reset inside printReceiptMyPOS.
            try {
                printReceiptMyPOS(line1, line2, footer, type, mList, amount, cb);
            } catch (Exception e) {
                isPrinting = false;
                Log.e(TAG, "MyPOS print failed: " + e.getMessage(), e);
            }
        } else {
            isPrinting = false;
            Log.e(TAG, "Unsupported printer manufacturer.");
        }
    }

    private void printReceiptSunmi(String line1, String line2, String footer, int type, JSONArray mList, double amount, int cb) {
        // Guards against printing before the asynchronous bind completes or after a disconnect.
        // The method returns with nothing printed and no completion check started.
        if (sunmiPrinterService == null) {
            Log.e(TAG, "Sunmi printer service is not connected.");
            return;
        }

        try {
            // Print header (center aligned)
            sunmiPrinterService.setAlignment(1, null);
            // A null line1 falls back to the app name, and a null line2 prints as empty text, so
            // the header block always has two entries.
            sunmiPrinterService.printText(line1 != null ? line1 : context.getString(R.string.app_name), null);

            // Print subtitle (center aligned)
            sunmiPrinterService.setFontSize(24, null);
            sunmiPrinterService.printText(line2 != null ? line2 : "", null);
            sunmiPrinterService.printText("\n\n", null); // Spacing

            // Print footer/code (center aligned)
            if (footer != null) {
                // The footer doubles as the code printed here and as the suffix of the QR text
                // below. When it is null, this block is skipped.
                sunmiPrinterService.setFontSize(30, null);
                sunmiPrinterService.printText(footer, null);
            }
            sunmiPrinterService.printText("_______________________________\n", null);

            // Format receipt content
            formatReceiptContentSunmi(mList, amount, cb, type);

            // Print QR code (center aligned)
            String textQRcode = "https://receipts.example/" + footer;
            // String concatenation turns a null footer into the literal text "null" inside the QR
            // payload.
            sunmiPrinterService.printQRCode(textQRcode, 5, 3, null); // Moderate size

            // Print footer details (center aligned)
            sunmiPrinterService.setFontSize(22, null);
            // The prefix is "FC_" only when type is 0, so any other type, such as 2, gets "POS_".
            // Current epoch milliseconds are appended, which makes two prints in the same
            // millisecond share a code.
            String uniqueCode = (type == 0 ? "FC_" : "POS_") + System.currentTimeMillis();
            sunmiPrinterService.printText("\n", null);
            sunmiPrinterService.printText(uniqueCode, null);
            // Uses Locale.US so digits and separators do not follow the device locale.
            String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
            sunmiPrinterService.printText("\n", null);
            sunmiPrinterService.printText(timestamp, null);
            sunmiPrinterService.printText("\n\n\n", null); // End spacing

            // Monitor printer state for completion
            startSunmiCompletionCheck();

        } catch (RemoteException e) {
            Log.e(TAG, "Sunmi printer error: " + e.getMessage());
        }
    }

    /**
     * Prints the amount header, then four rows per JSON item, then a balance line. The balance is
     * recomputed from the array and does not use the amount argument.
     */
    private void formatReceiptContentSunmi(JSONArray mList, double amount, int cb, int type) {
        // Define column widths and alignments for Sunmi
        int[] columnWidth = {144, 120, 108};
        // Widths 144+120+108 = 372 units for label, local amount and euro amount. The label column
        // uses alignment 0 and the two amount columns 2.
        int[] columnAlign = {0, 2, 2};

        try {
            // Header for current amount
            sunmiPrinterService.printText(context.getString(R.string.msg_card_current), null);

            // Amount header based on type and cb
            String[] amountHeader = {context.getString(R.string.msg_card_cash).split(":")[0],
                    String.format(Locale.US, "%6.2f %s", amount, systemCurrency),
                    String.format(Locale.US, "%6.2f %s", amount / 1.95583, " €")
            };
            // Label selection: cb 0 gives the withdraw label, cb 1 with type 1 gives the pos
            // label, and anything else keeps the cash default. Example: cb=1, type=0 stays "cash".
            // split(":")[0] keeps the text before the first colon, or the whole string if there is
            // none.
            if (cb == 0) {
                amountHeader = new String[]{
                        context.getString(R.string.msg_card_withdraw).split(":")[0],
                        String.format(Locale.US, "%6.2f %s", amount, systemCurrency),
                        String.format(Locale.US, "%6.2f %s", amount / 1.95583, " €")
                };
            } else if (cb == 1 && type == 1) {
                amountHeader = new String[]{
                        context.getString(R.string.msg_card_pos).split(":")[0],
                        String.format(Locale.US, "%6.2f %s", amount, systemCurrency),
                        String.format(Locale.US, "%6.2f %s", amount / 1.95583, " €")
                };
            }
            // The euro cell is amount / 1.95583 in "%6.2f" with " €" passed as the argument.
            // Example: amount 3.5 gives "  3.50 " plus the currency, and "  1.79  €" with two
            // spaces before the sign.
            sunmiPrinterService.printColumnsText(amountHeader, columnWidth, columnAlign, null);
            sunmiPrinterService.printText("_______________________________\n", null);

            // Process transaction data
            double mBalance = 0.0;
            // An empty array prints no rows and a balance of 0.00.
            for (int i = 0; i < mList.length(); i++) {
                JSONObject mItem = mList.getJSONObject(i);
                // A missing or empty field counts as 0. Any other text goes to Double.parseDouble,
                // whose NumberFormatException is not covered by this method's catch.
                double mCash = mItem.optString("cash", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("cash"));
                double mPos = mItem.optString("pos", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("pos"));
                double mSale = mItem.optString("sales", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("sales"));
                double mWithdraw = mItem.optString("withdraw", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("withdraw"));
                // Each item adds cash plus pos and subtracts sales plus withdraw. Example: cash
                // "100", pos "50", sales "30", withdraw "" gives 120 added to the running balance.
                mBalance = mBalance + (mCash + mPos) - (mSale + mWithdraw);

                // Print transaction details
                sunmiPrinterService.printColumnsText(new String[]{
                        context.getString(R.string.msg_card_cash).split(":")[0],
                        mCash + " " + systemCurrency,
                        String.format(Locale.US, "%.2f", mCash / 1.95583) + " €"
                }, columnWidth, columnAlign, null);
                // The local column uses plain double concatenation while the euro column uses
                // "%.2f". So cash 10 prints "10.0 " plus the currency beside "5.11 €".
                sunmiPrinterService.printColumnsText(new String[]{
                        context.getString(R.string.msg_card_pos).split(":")[0],
                        mPos + " " + systemCurrency,
                        String.format(Locale.US, "%.2f", mPos / 1.95583) + " €"
                }, columnWidth, columnAlign, null);
                sunmiPrinterService.printColumnsText(new String[]{
                        context.getString(R.string.msg_card_sales).split(":")[0],
                        mSale + " " + systemCurrency,
                        String.format(Locale.US, "%.2f", mSale / 1.95583) + " €"
                }, columnWidth, columnAlign, null);
                sunmiPrinterService.printColumnsText(new String[]{
                        context.getString(R.string.msg_card_withdraw).split(":")[0],
                        mWithdraw + " " + systemCurrency,
                        String.format(Locale.US, "%.2f", mWithdraw / 1.95583) + " €"
                }, columnWidth, columnAlign, null);
            }

            // Final balance
            sunmiPrinterService.printText("_______________________________\n", null);
            // The balance label is used whole, with no split on ":", unlike the row labels.
            String[] balanceLine = {
                    context.getString(R.string.msg_Balance2),
                    String.format(Locale.US, "%.2f", mBalance) + " " + systemCurrency,
                    String.format(Locale.US, "%.2f", mBalance / 1.95583) + " €"
            };
            sunmiPrinterService.printColumnsText(balanceLine, columnWidth, columnAlign, null);
            sunmiPrinterService.printText("\n", null); // Extra spacing

        } catch (JSONException | RemoteException e) {
            // A JSONException aborts the rest of the table, including the balance. The caller
            // still goes on to print the QR code and footer.
            Log.e(TAG, "Error formatting receipt content: " + e.getMessage());
        }
    }

    /**
     * Mirrors printReceiptSunmi but renders most text as bitmaps with explicit alignment and
     * sizes. Printing only proceeds when the helper reports status 0.
     */
    private void printReceiptImin(String line1, String line2, String footer, int type, JSONArray mList, double amount, int cb) {
        // Any non-zero status returns before anything is printed or any completion check starts.
        // printReceipt then clears isPrinting regardless.
        int status = iminPrinterHelper.getPrinterStatus();
        if (status != 0) {
            Log.d(TAG, "iMin printer is not ready. Status: " + status);
            return;
        }

        // Print header (center aligned)
        iminPrinterHelper.setTextBitmapSize(46);
        // Text size is set before each block because it stays in effect for the following bitmap
        // text.
        iminPrinterHelper.printTextBitmapWithAli(line1 != null ? line1 : context.getString(R.string.app_name), 1, null); // 1 = center

        // Print subtitle (center aligned)
        iminPrinterHelper.setTextBitmapSize(24);
        iminPrinterHelper.printTextBitmapWithAli(line2 != null ? line2 : "", 1, null);
        iminPrinterHelper.printText("\n\n", null); // Spacing

        // Print footer/code (left aligned)
        if (footer != null) {
            iminPrinterHelper.setTextBitmapSize(30);
            // Unlike the Sunmi branch, the footer code here is left aligned.
            iminPrinterHelper.printTextBitmapWithAli(footer, 0, null); // 0 = left
        }
        iminPrinterHelper.printText("_______________________________\n", null);

        // Format receipt content
        formatReceiptContentImin(mList, amount, cb, type);

        // Print QR code (center aligned)
        String textQRcode = "https://receipts.example/" + footer;
        // QR size 5 is set just before printing, and the following call centers the code with
        // alignment 1.
        iminPrinterHelper.setQrCodeSize(5); // Moderate size
        iminPrinterHelper.printQrCodeWithAlign(textQRcode, 1, null); // Center aligned

        // Print footer details (center aligned)
        iminPrinterHelper.setTextBitmapSize(22);
        String uniqueCode = (type == 0 ? "FC_" : "POS_") + System.currentTimeMillis();
        iminPrinterHelper.printText("\n", null);
        iminPrinterHelper.printTextBitmapWithAli(uniqueCode, 1, null);
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        iminPrinterHelper.printText("\n", null);
        iminPrinterHelper.printTextBitmapWithAli(timestamp, 1, null);
        iminPrinterHelper.printText("\n\n\n", null); // End spacing

        // Monitor printer state for completion
        startIminCompletionCheck();
    }

    /**
     * Same layout, label choice and balance arithmetic as formatReceiptContentSunmi, with a fixed
     * size of 22 per column. The amount header is printed outside the try, so only the item loop
     * and balance are covered by the JSONException catch.
     */
    private void formatReceiptContentImin(JSONArray mList, double amount, int cb, int type) {
        int[] colWidth = {144, 120, 108};
        int[] colAlign = {0, 2, 2};
        int[] colSize = {22, 22, 22};

        // Amount header based on type and cb
        iminPrinterHelper.printTextBitmapWithAli(context.getString(R.string.msg_card_current), 0, null);
        String[] amountHeader = {
                context.getString(R.string.msg_card_cash).split(":")[0],
                String.format(Locale.US, "%6.2f %s", amount, systemCurrency),
                String.format(Locale.US, "%6.2f %s", amount / 1.95583, " €")
        };
        if (cb == 0) {
            amountHeader = new String[]{
                    context.getString(R.string.msg_card_withdraw).split(":")[0],
                    String.format(Locale.US, "%6.2f %s", amount, systemCurrency),
                    String.format(Locale.US, "%6.2f %s", amount / 1.95583, " €")
            };
        } else if (cb == 1 && type == 1) {
            amountHeader = new String[]{
                    context.getString(R.string.msg_card_pos).split(":")[0],
                    String.format(Locale.US, "%6.2f %s", amount, systemCurrency),
                    String.format(Locale.US, "%6.2f %s", amount / 1.95583, " €")
            };
        }
        iminPrinterHelper.printColumnsText(amountHeader, colWidth, colAlign, colSize, null);
        iminPrinterHelper.printText("_______________________________\n", null);

        // Process transaction data
        double mBalance = 0.0;
        try {
            for (int i = 0; i < mList.length(); i++) {
                JSONObject mItem = mList.getJSONObject(i);
                double mCash = mItem.optString("cash", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("cash"));
                double mPos = mItem.optString("pos", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("pos"));
                double mSale = mItem.optString("sales", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("sales"));
                double mWithdraw = mItem.optString("withdraw", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("withdraw"));

                mBalance = mBalance + (mCash + mPos) - (mSale + mWithdraw);

                // Print transaction details
                iminPrinterHelper.printColumnsText(new String[]{
                        context.getString(R.string.msg_card_cash).split(":")[0],
                        mCash + " " + systemCurrency,
                        String.format(Locale.US, "%.2f", mCash / 1.95583) + " €"
                }, colWidth, colAlign, colSize, null);
                iminPrinterHelper.printColumnsText(new String[]{
                        context.getString(R.string.msg_card_pos).split(":")[0],
                        mPos + " " + systemCurrency,
                        String.format(Locale.US, "%.2f", mPos / 1.95583) + " €"
                }, colWidth, colAlign, colSize, null);
                iminPrinterHelper.printColumnsText(new String[]{
                        context.getString(R.string.msg_card_sales).split(":")[0],
                        mSale + " " + systemCurrency,
                        String.format(Locale.US, "%.2f", mSale / 1.95583) + " €"
                }, colWidth, colAlign, colSize, null);
                iminPrinterHelper.printColumnsText(new String[]{
                        context.getString(R.string.msg_card_withdraw).split(":")[0],
                        mWithdraw + " " + systemCurrency,
                        String.format(Locale.US, "%.2f", mWithdraw / 1.95583) + " €"
                }, colWidth, colAlign, colSize, null);
            }

            // Final balance
            iminPrinterHelper.printText("_______________________________\n", null);
            String[] balanceLine = {
                    context.getString(R.string.msg_Balance2),
                    String.format(Locale.US, "%.2f", mBalance) + " " + systemCurrency,
                    String.format(Locale.US, "%.2f", mBalance / 1.95583) + " €"
            };
            iminPrinterHelper.printColumnsText(balanceLine, colWidth, colAlign, colSize, null);
            iminPrinterHelper.printText("\n", null); // Extra spacing

        } catch (JSONException e) {
            Log.e(TAG, "Error formatting receipt content: " + e.getMessage());
        }
    }

    /**
     * Builds the whole receipt as an ordered list of TEXT and IMAGE commands, then sends it in one
     * broadcast. Nothing is printed directly here, and the command order is the print order.
     */
    private void printReceiptMyPOS(String line1, String line2, String footer, int type, JSONArray mList, double amount, int cb) {
        List<PrinterCommand> printJobs = new ArrayList<>();

        // Header
        if (line1 != null) {
            printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, line1));
        } else {
            printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, context.getString(R.string.app_name)));
        }

        // Subtitle
        if (line2 != null) {
            // Unlike the other branches, a null line2 adds no command at all instead of an empty
            // line.
            printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, line2));
        }
        printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, "\n")); // Spacing

        // Code/footer
        if (footer != null) {
            printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, footer));
        }
        printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, "_______________________________"));

        // Format receipt content
        formatReceiptContentMyPOS(printJobs, mList, amount, cb, type);

        // QR Code
        String textQRcode = "https://receipts.example/" + footer;
        // The QR image is generated locally with ZXing. If generation fails, the receipt is sent
        // without it.
        Bitmap qrBitmap = generateQrCode(textQRcode);
        if (qrBitmap != null) {
            printJobs.add(new PrinterCommand(PrinterCommand.CommandType.IMAGE, qrBitmap));
        }

        // Footer
        String uniqueCode = (type == 0 ? "FC_" : "POS_") + System.currentTimeMillis();
        printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, "\n" + uniqueCode));
        String timestamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
        printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, timestamp + "\n\n"));

        // Send to printer
        String json = new Gson().toJson(printJobs);
        Intent intent = new Intent("com.fenlalio.action.PRINT");
        intent.putExtra("commands", json);
        MyPOSAPI.sendExplicitBroadcast(context, intent);

        // Reset printing state after a delay
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Runs on the main looper 60 seconds after sending. No completion feedback is read, so
            // isPrinting stays true for that whole time unless printReceipt's catch cleared it
            // earlier.
            if (isPrinting) {
                isPrinting = false;
            }
        }, 60000);
    }

    /**
     * Appends commands to the caller's list instead of printing. A JSONException stops the item
     * rows midway, leaving any commands already added in the list.
     */
    private void formatReceiptContentMyPOS(List<PrinterCommand> printJobs, JSONArray mList, double amount, int cb, int type) {
        // Amount header based on type and cb
        printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, context.getString(R.string.msg_card_current)));
        // "%-13s" left-justifies the label in a 13-character field, standing in for columns on a
        // text-only line. A label longer than 13 characters pushes the amounts right.
        String amountHeader = String.format(Locale.US, "%-13s %6.2f %s %6.2f %s",
                context.getString(R.string.msg_card_cash).split(":")[0],
                amount, systemCurrency, amount / 1.95583, " €");
        // Same label choice as the other branches. Example: cb 0 always selects the withdraw
        // label, whatever type is.
        if (cb == 0) {
            amountHeader = String.format(Locale.US, "%-13s %6.2f %s %6.2f %s",
                    context.getString(R.string.msg_card_withdraw).split(":")[0],
                    amount, systemCurrency, amount / 1.95583, " €");
        } else if (cb == 1 && type == 1) {
            amountHeader = String.format(Locale.US, "%-13s %6.2f %s %6.2f %s",
                    context.getString(R.string.msg_card_pos).split(":")[0],
                    amount, systemCurrency, amount / 1.95583, " €");
        }
        printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, amountHeader));
        printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, "_______________________________"));

        // Process transaction data
        double mBalance = 0.0;
        // Balance arithmetic matches the other branches, but every amount here, including the
        // local one, is formatted with "%6.2f". So cash 10 reads "10.00", not "10.0".
        try {
            for (int i = 0; i < mList.length(); i++) {
                JSONObject mItem = mList.getJSONObject(i);
                double mCash = mItem.optString("cash", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("cash"));
                double mPos = mItem.optString("pos", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("pos"));
                double mSale = mItem.optString("sales", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("sales"));
                double mWithdraw = mItem.optString("withdraw", "").isEmpty() ? 0 : Double.parseDouble(mItem.optString("withdraw"));

                mBalance = mBalance + (mCash + mPos) - (mSale + mWithdraw);

                // Print transaction details
                printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, String.format(Locale.US, "%-13s %6.2f %s %6.2f %s",
                        context.getString(R.string.msg_card_cash).split(":")[0],
                        mCash, systemCurrency, mCash / 1.95583, " €")));
                printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, String.format(Locale.US, "%-13s %6.2f %s %6.2f %s",
                        context.getString(R.string.msg_card_pos).split(":")[0],
                        mPos, systemCurrency, mPos / 1.95583, " €")));
                printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, String.format(Locale.US, "%-13s %6.2f %s %6.2f %s",
                        context.getString(R.string.msg_card_sales).split(":")[0],
                        mSale, systemCurrency, mSale / 1.95583, " €")));
                printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, String.format(Locale.US, "%-13s %6.2f %s %6.2f %s",
                        context.getString(R.string.msg_card_withdraw).split(":")[0],
                        mWithdraw, systemCurrency, mWithdraw / 1.95583, " €")));
            }

            // Final balance
            printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, "_______________________________\n"));
            // The balance label is not split on ":" and goes into the 13-character padded field
            // like the row labels.
            String balanceLine = String.format(Locale.US, "%-13s %6.2f %s %6.2f %s",
                    context.getString(R.string.msg_Balance2),
                    mBalance, systemCurrency, mBalance / 1.95583, " €");
            printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, balanceLine));
            printJobs.add(new PrinterCommand(PrinterCommand.CommandType.TEXT, "\n")); // Extra spacing

        } catch (JSONException e) {
            Log.e(TAG, "Error formatting receipt content: " + e.getMessage());
        }
    }

    /**
     * Polls the printer state to decide when the job is over. The first check runs after 2000 ms,
     * then once every 1000 ms, for at most 30 checks, which is about 31 seconds.
     */
    private void startSunmiCompletionCheck() {
        // The no-argument Handler binds to the calling thread's Looper, so this must run on a
        // thread that has one.
        Handler handler = new Handler();
        // A one-element array lets the anonymous Runnable increment a counter captured from this
        // method.
        final int[] attempts = {0};
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attempts[0]++;
                try {
                    // A state of 0, or reaching the 30th attempt, ends polling. Any other state
                    // reschedules the same Runnable.
                    if (sunmiPrinterService.updatePrinterState() == 0 || attempts[0] >= 30) {
                        isPrinting = false;
                    } else {
                        handler.postDelayed(this, 1000);
                    }
                } catch (RemoteException e) {
                    // A remote failure also ends polling, so the flag cannot stay set because the
                    // service went away.
                    isPrinting = false;
                }
            }
        }, 2000);
    }

    /**
     * Same 2000 ms start, 1000 ms interval and 30-attempt cap as the Sunmi poller, but using the
     * helper's status, where 0 ends polling.
     */
    private void startIminCompletionCheck() {
        Handler handler = new Handler();
        final int[] attempts = {0};
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                attempts[0]++;
                if (iminPrinterHelper.getPrinterStatus() == 0 || attempts[0] >= 30) {
                    isPrinting = false;
                } else {
                    handler.postDelayed(this, 1000);
                }
            }
        }, 2000);
    }

    /**
     * Encodes the text as a 200 by 200 QR matrix and copies it pixel by pixel into a bitmap. On a
     * WriterException it returns null, and printReceiptMyPOS then skips the image.
     */
    private Bitmap generateQrCode(String textQRcode) {
        try {
            QRCodeWriter qrCodeWriter = new QRCodeWriter();
            BitMatrix bitMatrix = qrCodeWriter.encode(textQRcode,
                    BarcodeFormat.QR_CODE, 200, 200);
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            // RGB_565 has no alpha channel, so each pixel is either opaque black or white.
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // Set modules become black and clear ones white, which means 40,000 setPixel
                    // calls for a 200 by 200 matrix.
                    bitmap.setPixel(x, y, bitMatrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            return bitmap;
        } catch (WriterException e) {
            Log.e(TAG, "QR Code generation failed: " + e.getMessage());
            return null;
        }
    }

    /**
     * Releases what the constructor acquired. It unbinds Sunmi only when a connection was created
     * and de-initialises iMin only on iMin devices.
     */
    public void cleanup() {
        if (connService != null && Build.MANUFACTURER.toLowerCase().contains("sunmi")) {
            context.unbindService(connService);
            // Clears the reference immediately, because onServiceDisconnected is not called for an
            // explicit unbind.
            sunmiPrinterService = null;
        }
        if (Build.MANUFACTURER.toLowerCase().contains("imin")) {
            iminPrinterHelper.deInitPrinterService(context);
        }
    }
}
