// Stand-in for the card terminal (a device), not the real SDK: only what the app calls.
package br.com.ralvelio.a900.root;

import android.content.Context;

import br.com.ralvelio.a900.enums.Environment;

import com.pax.dal.IDAL;
import com.pax.dal.StandInDal;

public class RalvelioSdk {

    private static final RalvelioSdk INSTANCE = new RalvelioSdk();
    private static final IDAL DAL = new StandInDal();

    private Environment environment;

    private RalvelioSdk() {
    }

    public static RalvelioSdk getInstance() {
        return INSTANCE;
    }

    public void init(Context context, Environment environment) {
        this.environment = environment;
    }

    /**
     * The stand-in terminal's serial: the system property "ralvelio.serial", by default A900SIM00001.
     */
    public String getSerialNumber(Context context) {
        return System.getProperty("ralvelio.serial", "A900SIM00001");
    }

    public IDAL getIdal(Context context) {
        return DAL;
    }
}
