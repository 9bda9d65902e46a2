package com.telreno.zoablesdk.Utils;

import com.telreno.zoablesdk.ZoaSdk;
import com.telreno.zoablesdk.ble.bleSdkInterface;
import com.zallezo.appvpos.common.UtilManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Print job for the reader's printer: text (with line feeds) and sign images in the order added.
 * Print sends the parts one after another, each after the reply to the one before, and hands the
 * last reply (or the first printer error, status "P0".."P3" at bytes 4..5) to the listener.
 */
public class Printer {
    private final List<Object> parts = new ArrayList<>();   // String text or byte[] sign image

    public void AddColumn(String text) {
        addText(text);
    }

    public void LineFeed(int lines) {
        // 0 adds empty text; a negative count throws from String.repeat.
        addText("\n".repeat(lines));
    }

    // sign BMP file, sent as the printer's 1-bit image data
    public void AddSign(byte[] bmp) {
        parts.add(UtilManager.GetSignImageDataByZoa(bmp));
    }

    private void addText(String text) {
        int last = parts.size() - 1;
        // Text right after text is joined into one part, so a run of columns and line feeds goes
        // out in a single __Printer call. A sign image always starts a new part.
        if (last >= 0 && parts.get(last) instanceof String) parts.set(last, parts.get(last) + text);
        else parts.add(text);
    }

    public void Print(bleSdkInterface.ResDataListener listener) {
        // An empty job throws here, because part 0 is fetched without a size check.
        printPart(0, listener);
    }

    private void printPart(int index, bleSdkInterface.ResDataListener listener) {
        bleSdkInterface.ResDataListener next = result -> {
            // Bytes 4..5 are the first data bytes after STX, command and length. P0 to P3 stop the
            // job, and that reply goes to the listener.
            boolean printerError = new String(new ByteArray(result).indexRangeData(4, 5)).matches("P[0-3]");
            if (index + 1 < parts.size() && !printerError) printPart(index + 1, listener);
            else listener.OnResult(result);
        };
        Object part = parts.get(index);
        if (part instanceof String) ZoaSdk.getInstance().__Printer((String) part, next);
        else ZoaSdk.getInstance().__Printer_Bmp((byte[]) part, next);
    }
}
