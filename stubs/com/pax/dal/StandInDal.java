// Stand-in for the card terminal's PAX DAL (a device), not the real one: only what the app calls.
package com.pax.dal;

public class StandInDal implements IDAL {

    private final IPrinter printer = new StandInPrinter();
    private final IIcc icc = new StandInIcc();

    @Override
    public IPrinter getPrinter() {
        return printer;
    }

    @Override
    public IIcc getIcc() {
        return icc;
    }
}
