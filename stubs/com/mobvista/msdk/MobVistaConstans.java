// Stand-in for the MobVista SDK (com.mobvista.msdk), not served here: SDK switches the app sets before init.
package com.mobvista.msdk;

public class MobVistaConstans {
    /** Whether init also starts the SDK's user acquisition part; the app turns it off. */
    public static boolean INIT_UA_IN = true;
}
