// Stand-in for the card terminal's PAX DAL (a device), not the real one: only what the app calls.
package com.pax.dal;

import java.util.HashMap;
import java.util.Map;

import br.com.ralvelio.a900.util.HexUtil;

/**
 * A scripted card: script maps a command's hex to its answer's hex (status word included), in
 * either case, loaded by the caller. An unknown command gets the status word 6A82.
 */
public class StandInIcc implements IIcc {

    public static final Map<String, String> script = new HashMap<>();

    @Override
    public byte[] isoCommand(byte slot, byte[] apdu) {
        String command = HexUtil.byteArrayToHex(apdu);
        for (Map.Entry<String, String> entry : script.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(command)) {
                return HexUtil.hexStringToByteArray(entry.getValue());
            }
        }
        return new byte[]{(byte) 0x6A, (byte) 0x82};
    }
}
