package com.Pririro.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.imin.printer.PrinterHelper;
import com.sunmi.peripheral.printer.StandInPrinter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrinterManagerTest {
    static final Intent SUNMI_BIND = new Intent("woyou.aidlservice.jiuiv5.IWoyouService").setPackage("woyou.aidlservice.jiuiv5");
    static final ComponentName SUNMI_SERVICE = new ComponentName("woyou.aidlservice.jiuiv5", "PrinterService");
    /**
     * One item whose values give the 12.00 BGN balance that assertReceipt expects: 10 + 5 − 3.
     */
    private static final String ITEM = "[{\"cash\":\"10\",\"pos\":\"5\",\"sales\":\"3\"}]";
    private static final String[] MAKERS = {"SUNMI", "iMin", "myPOS"};

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrinterHelper imin = PrinterHelper.getInstance();
    private StandInPrinter sunmi;
    /**
     * Registered for the print action in setUp, so that MyPOSAPI.sendExplicitBroadcast resolves a
     * receiver; without it the myPOS path reaches no one.
     */
    private final ComponentName printReceiver = new ComponentName(app, "PrintReceiver");
    private JSONArray commands;

    @Before
    public void setUp() {
        PrinterManager.isPrinting = false;
        // The iMin helper is one process-wide instance, so without this its ready state and paper
        // from an earlier test would leak in.
        imin.deInitPrinterService(app);
        imin.paper.setLength(0);
        shadowOf(app.getPackageManager()).addReceiverIfNotPresent(printReceiver);
        shadowOf(app.getPackageManager()).addIntentFilterForReceiver(printReceiver, new IntentFilter("com.fenlalio.action.PRINT"));
    }

    /** Prints on the maker's stand-in and answers what it printed, each run of spaces as one. */
    private String printed(String maker, int type, int cb, String items) throws JSONException {
        ShadowBuild.setManufacturer(maker);
        sunmi = new StandInPrinter();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(SUNMI_BIND, SUNMI_SERVICE, sunmi);
        shadowOf(app).clearBroadcastIntents();
        imin.paper.setLength(0);
        PrinterManager printerManager = new PrinterManager(app);
        // Idling lets the Sunmi bind connect before printing; printersThatAreNotReadyPrintNothing
        // shows that a print made before this gives no paper.
        shadowOf(Looper.getMainLooper()).idle();
        print(printerManager, type, cb, items);

        StringBuilder sent = new StringBuilder();
        commands = new JSONArray();
        // Each broadcast must target the registered receiver. commands keeps the last broadcast's
        // array for the myPOS image check.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            assertEquals(printReceiver, intent.getComponent());
            commands = new JSONArray(intent.getStringExtra("commands"));
            for (int i = 0; i < commands.length(); i++) {
                sent.append(commands.getJSONObject(i).optString("text")).append('\n');
            }
        }
        // Joining all three sources lets callers ignore which path printed. Collapsing spaces
        // turns padded columns into single-spaced rows such as "Cash 20.00 BGN 10.23 €".
        return (sunmi.paper.toString() + imin.paper + sent).replaceAll(" +", " ");
    }

    private static void print(PrinterManager printerManager, int type, int cb, String items) throws JSONException {
        printerManager.printReceipt("BGN", "Shop", "Branch", "R-1", type, new JSONArray(items), 20.0, cb);
    }

    private static void assertReceipt(String printed) {
        for (String part : new String[]{"Shop", "Branch", "R-1", "Current amount", "Cash 20.00 BGN 10.23 €",
                "Balance 12.00 BGN 6.14 €"}) {
            assertTrue(part + " in " + printed, printed.contains(part));
        }
        // The "0?" lets item amounts show one or two decimals. FC_ with digits is the type-0 code,
        // and the last pattern is a date-time stamp.
        for (String row : new String[]{"Cash 10\\.00? BGN 5\\.11 €", "POS 5\\.00? BGN 2\\.56 €",
                "Sales 3\\.00? BGN 1\\.53 €", "Withdraw 0\\.00? BGN 0\\.00 €", "FC_\\d+",
                "\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"}) {
            assertTrue(row + " in " + printed, printed.matches("(?s).*" + row + ".*"));
        }
    }

    /** isPrinting stays set until the main looper reaches the given time, and clears then. */
    private static void assertPrintingClearsAt(Duration due) {
        assertTrue(PrinterManager.isPrinting);
        // Stops one millisecond short of the due time, so a flag that clears early fails the test.
        shadowOf(Looper.getMainLooper()).idleFor(due.minusMillis(1));
        assertTrue(PrinterManager.isPrinting);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertFalse(PrinterManager.isPrinting);
    }

    @Test
    public void sunmiPrintsTheReceiptAndItsPollClearsTheFlag() throws JSONException {
        String paper = printed("SUNMI", 0, 1, ITEM);
        assertReceipt(paper);
        assertTrue(paper.contains("[QR https://receipts.example/R-1]"));

        // Set again here, so the timing runs from this point: the flag is still set at 1.999 s and
        // cleared at 2 s.
        PrinterManager.isPrinting = true;
        assertPrintingClearsAt(Duration.ofSeconds(2));
    }

    @Test
    public void iminPrintsTheReceipt() throws JSONException {
        String paper = printed("iMin", 0, 1, ITEM);
        assertReceipt(paper);
        assertTrue(paper.contains("[QR https://receipts.example/R-1]"));
    }

    @Test
    public void myPosSendsTheReceiptAsCommandsAndClearsTheFlagAfterAMinute() throws JSONException {
        assertReceipt(printed("myPOS", 0, 1, ITEM));
        boolean image = false;
        for (int i = 0; i < commands.length(); i++) {
            JSONObject command = commands.getJSONObject(i);
            image |= command.getString("type").equals("IMAGE") && command.getString("image").length() > 100;
        }
        assertTrue(image);

        // On myPOS the flag clears only at the 60 s mark, not at Sunmi's 2 s.
        assertPrintingClearsAt(Duration.ofSeconds(60));
    }

    @Test
    public void everyMyPosFamilyModelIsSentTheReceiptAndOthersAreRefused() throws JSONException {
        // Maker and model pairs that must reach the myPOS path; the pair decides, as the NEXGO
        // check below shows.
        String[][] family = {{"NEXGO", "Carbon 8"}, {"NEXGO", "N86"}, {"Qualcomm", "Pro"}, {"QUALCOMM", "F20"},
                {"XGD", "N96"}, {"alps", "UN20"}};
        for (String[] device : family) {
            ShadowBuild.setModel(device[1]);
            assertTrue(device[0], printed(device[0], 0, 1, ITEM).contains("Shop"));
        }
        // N96 is accepted from XGD, but NEXGO with it must print nothing, so the model alone does
        // not decide.
        ShadowBuild.setModel("N96");
        assertEquals("", printed("NEXGO", 0, 1, ITEM));
    }

    @Test
    public void unsupportedMakerPrintsNothingAndLogsTheError() throws JSONException {
        // No path matches, so every source stays empty and the flag is left clear.
        assertEquals("", printed("Samsung", 0, 1, ITEM));
        assertFalse(PrinterManager.isPrinting);
        assertEquals("Unsupported printer manufacturer.", ShadowLog.getLogsForTag("PrinterManager").get(0).msg);
    }

    @Test
    public void cleanupUnbindsSunmiAndDeinitialisesImin() {
        ShadowBuild.setManufacturer("SUNMI");
        new PrinterManager(app).cleanup();
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());

        ShadowBuild.setManufacturer("iMin");
        PrinterManager printerManager = new PrinterManager(app);
        // Status 0 shows that the constructor initialised the iMin service, and -1 after cleanup
        // shows that it was deinitialised.
        assertEquals(0, imin.getPrinterStatus());
        printerManager.cleanup();
        assertEquals(-1, imin.getPrinterStatus());
    }

    @Test
    public void amountRowLabelFollowsCbAndType() throws JSONException {
        for (String maker : MAKERS) {
            // Type 1 with cb 0 gives Withdraw and type 1 with cb 1 gives POS. Type 0 with cb 1 and
            // type 1 with cb 2 both give Cash, on every maker path.
            assertTrue(maker, printed(maker, 1, 0, "[]").contains("Withdraw 20.00 BGN"));
            assertTrue(maker, printed(maker, 1, 1, "[]").contains("POS 20.00 BGN"));
            assertTrue(maker, printed(maker, 0, 1, "[]").contains("Cash 20.00 BGN"));
            assertTrue(maker, printed(maker, 1, 2, "[]").contains("Cash 20.00 BGN"));
        }
    }

    @Test
    public void balanceSumsItemsWithMissingOrEmptyValuesAsZero() throws JSONException {
        for (String maker : MAKERS) {
            String items = "[{\"cash\":\"10\",\"pos\":\"5\"},{\"sales\":\"3\",\"withdraw\":\"\"},{\"withdraw\":\"2.5\"}]";
            // 9.50 = 10 + 5 − 3 − 2.5, with the empty withdraw and absent keys counted as zero; an
            // empty list gives 0.00.
            assertTrue(maker, printed(maker, 0, 1, items).contains("Balance 9.50 BGN 4.86 €"));
            assertTrue(maker, printed(maker, 0, 1, "[]").contains("Balance 0.00 BGN 0.00 €"));
        }
    }

    @Test
    public void codePrefixFollowsType() throws JSONException {
        for (String maker : MAKERS) {
            // The leading newline pins the code to the start of a line: type 0 gives FC_ and type
            // 1 gives POS_.
            assertTrue(maker, printed(maker, 0, 1, "[]").matches("(?s).*\nFC_\\d+.*"));
            assertTrue(maker, printed(maker, 1, 1, "[]").matches("(?s).*\nPOS_\\d+.*"));
        }
    }

    @Test
    public void printersThatAreNotReadyPrintNothing() throws JSONException {
        ShadowBuild.setManufacturer("SUNMI");
        StandInPrinter printer = new StandInPrinter();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(SUNMI_BIND, SUNMI_SERVICE, printer);
        // No idle has run yet, so the bind has not connected and Sunmi must print nothing.
        print(new PrinterManager(app), 0, 1, ITEM); // before the bind has connected
        assertEquals("", printer.paper.toString());

        ShadowBuild.setManufacturer("iMin");
        PrinterManager printerManager = new PrinterManager(app);
        // After cleanup the iMin status is -1, and the print must add nothing to its paper.
        printerManager.cleanup();
        print(printerManager, 0, 1, ITEM);
        assertEquals("", imin.paper.toString());
    }

    @Test
    public void myPosNonNumericValueClearsTheFlagAndSendsNothing() throws JSONException {
        // A value that is not a number must stop the whole myPOS send and release the flag at
        // once, with no 60 s wait.
        assertEquals("", printed("myPOS", 0, 1, "[{\"cash\":\"ten\"}]"));
        assertFalse(PrinterManager.isPrinting);
    }
}
