/*
 * Static in-memory registry of profiles keyed by UUID string, kept in insertion order; it lives
 * only as long as the process. OpenVpnService uses get to accept only the UUIDs created here.
 */
package app.openconnect.core;

import app.openconnect.VpnProfile;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProfileManager {

    private static final Map<String, VpnProfile> profiles = new LinkedHashMap<>();

    public static Collection<VpnProfile> getProfiles() {
        return profiles.values();
    }

    public static VpnProfile create(String hostname) {
        VpnProfile profile = new VpnProfile(hostname);
        profiles.put(profile.getUUID().toString(), profile);
        return profile;
    }

    public static VpnProfile get(String uuid) {
        return profiles.get(uuid);
    }
}
