// Stand-in for the myPOS terminal SDK's print command, a device SDK that no registry here serves.
// Gson serialises it: the image is kept as Base64 PNG text, as Gson cannot serialise a Bitmap.
package com.fenlalio.smartsdk.print;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.util.Base64;

public class PrinterCommand {
    public enum CommandType { TEXT, IMAGE }

    private final CommandType type;
    private String text;
    private String image;

    public PrinterCommand(CommandType type, String text) {
        this.type = type;
        this.text = text;
    }

    public PrinterCommand(CommandType type, Bitmap bitmap) {
        this.type = type;
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        this.image = Base64.getEncoder().encodeToString(png.toByteArray());
    }
}
