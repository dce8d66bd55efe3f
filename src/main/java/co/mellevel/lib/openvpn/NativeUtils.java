/*
 * Loads the openvpn and then the vpnutil native libraries when the class is first used, and
 * exposes one native call that takes an int file descriptor.
 */
package co.mellevel.lib.openvpn;

class NativeUtils {

    public static native void jniclose(int fdint);

    static {
        System.loadLibrary("openvpn");
        System.loadLibrary("vpnutil");
    }
}
