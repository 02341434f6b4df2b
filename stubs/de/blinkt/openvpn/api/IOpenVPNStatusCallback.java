// Stand-in for the OpenVPN engine's AIDL interface de.blinkt.openvpn.api.IOpenVPNStatusCallback
// (the engine is not served): the engine reports each state change of a profile through it.
// Written in the shape aidl generates; the Stub is a local Binder, so it works in-process only.
package de.blinkt.openvpn.api;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IOpenVPNStatusCallback extends IInterface {
    void newStatus(String uuid, String state, String message, String level) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNStatusCallback {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNStatusCallback asInterface(IBinder obj) {
            return obj == null ? null : (IOpenVPNStatusCallback) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
