// Stand-in for the embedded OpenVPN engine's service de.blinkt.openvpn.core.OpenVPNService (the
// engine, a VPN device, is not served). It keeps profiles in memory and, on startProfile and
// disconnect, reports the engine's states through every registered status callback. No tunnel is
// made. Bound with action START_SERVICE it gives the internal binder (IOpenVPNServiceInternal);
// bound with action "de.blinkt.openvpn.api.IOpenVPNAPIService" it gives the API binder.
package de.blinkt.openvpn.core;

import android.app.Service;
import android.content.Intent;
import android.net.VpnService;
import android.os.IBinder;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import de.blinkt.openvpn.api.APIVpnProfile;
import de.blinkt.openvpn.api.IOpenVPNAPIService;
import de.blinkt.openvpn.api.IOpenVPNStatusCallback;
import de.blinkt.openvpn.api.VpnProfileConfig;

public class OpenVPNService extends Service {
    public static final String START_SERVICE = "de.blinkt.openvpn.START_SERVICE";

    private static final String LEVEL_CONNECTING = "LEVEL_CONNECTING_NO_SERVER_REPLY_YET";
    private static final String LEVEL_SERVER_REPLIED = "LEVEL_CONNECTING_SERVER_REPLIED";
    private static final String LEVEL_CONNECTED = "LEVEL_CONNECTED";
    private static final String LEVEL_NOTCONNECTED = "LEVEL_NOTCONNECTED";

    private static class Profile {
        final APIVpnProfile info;
        final String config;
        VpnProfileConfig connection;

        Profile(APIVpnProfile info, String config, VpnProfileConfig connection) {
            this.info = info;
            this.config = config;
            this.connection = connection;
        }
    }

    private final Map<String, Profile> profiles = new LinkedHashMap<>();
    private final Set<String> allowedApps = new HashSet<>();
    private final List<IOpenVPNStatusCallback> callbacks = new ArrayList<>();
    private String runningUuid;
    private String lastState = "NOPROCESS";

    private final IOpenVPNServiceInternal.Stub internalBinder = new IOpenVPNServiceInternal.Stub() {
        @Override
        public void addAllowedExternalApp(String packageName) {
            synchronized (OpenVPNService.this) {
                allowedApps.add(packageName);
            }
        }
    };

    /**
     * None of these methods looks at allowedApps, so any caller may use the API; the real engine
     * checks that the calling app has been allowed before it serves an API call.
     */
    private final IOpenVPNAPIService.Stub apiBinder = new IOpenVPNAPIService.Stub() {
        @Override
        public List<APIVpnProfile> getProfiles() {
            synchronized (OpenVPNService.this) {
                List<APIVpnProfile> list = new ArrayList<>();
                for (Profile profile : profiles.values()) {
                    list.add(profile.info);
                }
                return list;
            }
        }

        @Override
        public void startProfile(String profileUUID) throws RemoteException {
            Profile profile;
            synchronized (OpenVPNService.this) {
                profile = find(profileUUID);
            }
            if (VpnService.prepare(OpenVPNService.this) != null) {
                report(profileUUID, "USER_VPN_PERMISSION_CANCELLED", "VPN permission not given", LEVEL_NOTCONNECTED);
                return;
            }
            synchronized (OpenVPNService.this) {
                runningUuid = profileUUID;
            }
            // These four states are reported at once, in this fixed order and with no network
            // traffic, so every start ends CONNECTED whatever the server is; the real engine
            // reports each state only as the connection gets that far, and a start can fail.
            report(profileUUID, "CONNECTING", "Connecting to " + profile.connection.server, LEVEL_CONNECTING);
            report(profileUUID, "WAIT", "", LEVEL_CONNECTING);
            report(profileUUID, "AUTH", "", LEVEL_SERVER_REPLIED);
            report(profileUUID, "CONNECTED", "SUCCESS", LEVEL_CONNECTED);
        }

        @Override
        public APIVpnProfile addNewVPNProfile(String name, boolean userEditable, String config) {
            APIVpnProfile info = new APIVpnProfile(UUID.randomUUID().toString(), name, userEditable);
            synchronized (OpenVPNService.this) {
                profiles.put(info.mUUID, new Profile(info, config, new VpnProfileConfig(remoteHost(config), "", "")));
            }
            return info;
        }

        @Override
        public void saveVPNProfile(String profileUUID, VpnProfileConfig config) throws RemoteException {
            synchronized (OpenVPNService.this) {
                find(profileUUID).connection = new VpnProfileConfig(config.server, config.userName, config.password);
            }
        }

        @Override
        public void removeProfile(String profileUUID) {
            synchronized (OpenVPNService.this) {
                profiles.remove(profileUUID);
            }
        }

        @Override
        public Intent prepareVPNService() {
            return VpnService.prepare(OpenVPNService.this);
        }

        @Override
        public void disconnect() {
            String uuid;
            synchronized (OpenVPNService.this) {
                uuid = runningUuid;
                runningUuid = null;
            }
            // Nothing runs, so there is nothing to stop and nothing to report.
            if (uuid == null) return;
            report(uuid, "EXITING", "SIGTERM", LEVEL_NOTCONNECTED);
            report(uuid, "NOPROCESS", "No process running.", LEVEL_NOTCONNECTED);
        }

        @Override
        public void registerStatusCallback(IOpenVPNStatusCallback cb) {
            synchronized (OpenVPNService.this) {
                if (!callbacks.contains(cb)) callbacks.add(cb);
            }
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        String action = intent.getAction();
        if (START_SERVICE.equals(action)) return internalBinder;
        if (IOpenVPNAPIService.class.getName().equals(action)) return apiBinder;
        return null;
    }

    /** The server, user name and password stored in a profile, or null when there is no such profile. */
    public synchronized VpnProfileConfig getProfileConfig(String uuid) {
        Profile profile = profiles.get(uuid);
        return profile == null ? null : profile.connection;
    }

    /** The OpenVPN config text a profile was added with, or null when there is no such profile. */
    public synchronized String getProfileConfigText(String uuid) {
        Profile profile = profiles.get(uuid);
        return profile == null ? null : profile.config;
    }

    /** The last state reported (e.g. NOPROCESS, CONNECTING, CONNECTED, EXITING). */
    public synchronized String getLastState() {
        return lastState;
    }

    /** The packages allowed to use the API. */
    public synchronized Set<String> getAllowedApps() {
        return new HashSet<>(allowedApps);
    }

    private Profile find(String uuid) throws RemoteException {
        Profile profile = profiles.get(uuid);
        if (profile == null) throw new RemoteException("No profile with UUID " + uuid);
        return profile;
    }

    private void report(String uuid, String state, String message, String level) {
        List<IOpenVPNStatusCallback> targets;
        synchronized (this) {
            lastState = state;
            targets = new ArrayList<>(callbacks);
        }
        for (IOpenVPNStatusCallback callback : targets) {
            try {
                callback.newStatus(uuid, state, message, level);
            } catch (RemoteException e) {
                synchronized (this) {
                    callbacks.remove(callback);
                }
            }
        }
    }

    /** The host of the first "remote" line of an OpenVPN config, or "" when it has none. */
    private static String remoteHost(String config) {
        for (String line : config.split("\n")) {
            String[] words = line.trim().split("\\s+");
            if (words.length > 1 && words[0].equals("remote")) return words[1];
        }
        return "";
    }
}
