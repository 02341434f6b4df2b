// Stand-in for the OpenVPN engine's AIDL interface de.blinkt.openvpn.api.IOpenVPNAPIService (the
// engine is not served): the API an app uses to keep profiles and start or stop the VPN.
// Written in the shape aidl generates; the Stub is a local Binder, so it works in-process only.
package de.blinkt.openvpn.api;

import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.List;

public interface IOpenVPNAPIService extends IInterface {
    List<APIVpnProfile> getProfiles() throws RemoteException;

    void startProfile(String profileUUID) throws RemoteException;

    APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config) throws RemoteException;

    void saveVPNProfile(String profileUUID, VpnProfileConfig config) throws RemoteException;

    void removeProfile(String profileUUID) throws RemoteException;

    /** The intent to ask the user's VPN consent with, or null when it is given. */
    Intent prepareVPNService() throws RemoteException;

    void disconnect() throws RemoteException;

    void registerStatusCallback(IOpenVPNStatusCallback cb) throws RemoteException;

    abstract class Stub extends Binder implements IOpenVPNAPIService {
        private static final String DESCRIPTOR = "de.blinkt.openvpn.api.IOpenVPNAPIService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IOpenVPNAPIService asInterface(IBinder obj) {
            return obj == null ? null : (IOpenVPNAPIService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
