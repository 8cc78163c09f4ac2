package com.Pririro.FC_CashDesk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The launcher screen. It makes the PrinterManager, prints the receipt that the launching Intent
 * carries when its Print button is pressed, and frees the printer when it is destroyed.
 */
public class MainActivity extends Activity {
    private static final String TAG = "MainActivity";

    private PrinterManager printerManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        printerManager = new PrinterManager(this);
        findViewById(R.id.print_button).setOnClickListener(v -> printReceipt());
    }

    /**
     * The extras are named after printReceipt's parameters; "mList" is the list as JSON array
     * text, and a missing one is an empty list. A press during a print prints nothing.
     */
    private void printReceipt() {
        if (PrinterManager.isPrinting) {
            return;
        }
        Intent intent = getIntent();
        String mList = intent.getStringExtra("mList");
        try {
            printerManager.printReceipt(intent.getStringExtra("systemCurrency"),
                    intent.getStringExtra("line1"), intent.getStringExtra("line2"),
                    intent.getStringExtra("footer"), intent.getIntExtra("type", 0),
                    new JSONArray(mList != null ? mList : "[]"),
                    intent.getDoubleExtra("amount", 0), intent.getIntExtra("cb", 0));
        } catch (JSONException e) {
            Log.e(TAG, "Receipt list is not valid JSON: " + e.getMessage());
        }
    }

    @Override
    protected void onDestroy() {
        printerManager.cleanup();
        super.onDestroy();
    }
}
