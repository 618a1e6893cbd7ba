// Stand-in for the card terminal's PAX DAL (a device), not the real one: only what the app calls.
package com.pax.dal.entity;

public enum EFontTypeAscii {
    FONT_16_16
}
