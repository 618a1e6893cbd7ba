// Stand-in for the card terminal's PAX DAL (a device), not the real one: only what the app calls.
package com.pax.dal;

import android.graphics.Bitmap;

import com.pax.dal.entity.EFontTypeAscii;
import com.pax.dal.entity.EFontTypeExtCode;

public interface IPrinter {

    int getStatus();

    void init();

    void setGray(int level);

    void printBitmap(Bitmap bitmap);

    void step(int pixels);

    void invert(boolean isInvert);

    void fontSet(EFontTypeAscii asciiFontType, EFontTypeExtCode cFontType);

    void printStr(String text, String charset);

    int start();
}
