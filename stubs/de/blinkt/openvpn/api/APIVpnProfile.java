// Stand-in for the OpenVPN engine's de.blinkt.openvpn.api.APIVpnProfile (the engine is not
// served): what the engine's API tells about a stored profile.
package de.blinkt.openvpn.api;

public class APIVpnProfile {
    public final String mUUID;
    public final String mName;
    public final boolean mUserEditable;

    public APIVpnProfile(String uuid, String name, boolean userEditable) {
        mUUID = uuid;
        mName = name;
        mUserEditable = userEditable;
    }

    @Override
    public String toString() {
        return mName;
    }
}
