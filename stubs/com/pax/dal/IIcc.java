// Stand-in for the card terminal's PAX DAL (a device), not the real one: only what the app calls.
package com.pax.dal;

public interface IIcc {

    /**
     * Sends an APDU to the card in the slot and returns its answer, status word last.
     */
    byte[] isoCommand(byte slot, byte[] apdu);
}
