package com.Pririro.FC_CashDesk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.sunmi.peripheral.printer.StandInPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void launchedScreenPrintsTheReceiptItCarriesAndFreesThePrinter() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setManufacturer("SUNMI");
        StandInPrinter printer = new StandInPrinter();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                PrinterManagerTest.SUNMI_BIND, PrinterManagerTest.SUNMI_SERVICE, printer);
        // isPrinting is static and outlives a test, so it is reset here; a leftover true would
        // make the first press print nothing.
        PrinterManager.isPrinting = false;

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                .putExtra("systemCurrency", "BGN").putExtra("line1", "Shop").putExtra("line2", "Branch")
                .putExtra("footer", "R-1").putExtra("type", 1).putExtra("cb", 0).putExtra("amount", 20.0)
                .putExtra("mList", "[{\"cash\":\"10\",\"pos\":\"5\"},{\"sales\":\"3\"}]");
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class, launch).setup();
        shadowOf(Looper.getMainLooper()).idle();

        screen.get().findViewById(R.id.print_button).performClick();
        String paper = printer.paper.toString();
        // Type 1 with cb 0 labels the amount row Withdraw and gives a POS_ code. This paper is not
        // space-collapsed, so the row keeps its two spaces. The balance 12.00 is 10 + 5 − 3.
        for (String part : new String[]{"Shop", "Branch", "R-1", "Withdraw  20.00 BGN", "Balance 12.00 BGN", "POS_"}) {
            assertTrue(part + " in " + paper, paper.contains(part));
        }

        PrinterManager.isPrinting = true; // as while a print is under way
        screen.get().findViewById(R.id.print_button).performClick();
        assertEquals(paper, printer.paper.toString());

        screen.destroy();
        // Destroying the screen runs cleanup, which must unbind the one Sunmi connection.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }
}
