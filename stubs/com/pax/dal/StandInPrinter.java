// Stand-in for the card terminal's PAX DAL (a device), not the real one: only what the app calls.
package com.pax.dal;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.List;

import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;

/**
 * A printer that keeps what it is given: printed holds the bitmaps and texts in order, and
 * init() clears it. noPaper makes getStatus() and start() answer 2 (out of paper) instead of 0.
 */
public class StandInPrinter implements IPrinter {

    public static final int NO_PAPER = 2;
    public static final List<Object> printed = new ArrayList<>();
    public static boolean noPaper = false;

    @Override
    public int getStatus() {
        return noPaper ? NO_PAPER : 0;
    }

    @Override
    public void init() {
        printed.clear();
    }

    @Override
    public void setGray(int level) {
    }

    @Override
    public void printBitmap(Bitmap bitmap) {
        printed.add(bitmap);
    }

    @Override
    public void step(int pixels) {
    }

    @Override
    public void invert(boolean isInvert) {
    }

    @Override
    public void fontSet(EFontTypeAscii asciiFontType, EFontTypeExtCode cFontType) {
    }

    @Override
    public void printStr(String text, String charset) {
        printed.add(text);
    }

    @Override
    public int start() {
        return getStatus();
    }
}
