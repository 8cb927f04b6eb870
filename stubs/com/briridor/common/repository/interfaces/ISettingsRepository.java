// Stand-in for the maker's settings repository (com.briridor.common.repository.interfaces), which is
// not available here: one instance per process holding the server settings (the SDK's own defaults,
// never licensed) and the registry values the app sets.
package com.briridor.common.repository.interfaces;

import android.content.Context;
import com.briridor.common.data.ServerSettings;
import java.util.concurrent.ConcurrentHashMap;

public interface ISettingsRepository {
    ServerSettings getServerSettings();

    /** The value the app set for the key, or null when unset. */
    String getRegistryValue(String key);

    void setRegistryValue(String key, String value);

    static ISettingsRepository getInstance(Context context) {
        return SettingsRepository.INSTANCE;
    }
}

final class SettingsRepository implements ISettingsRepository {
    static final SettingsRepository INSTANCE = new SettingsRepository();

    private final ServerSettings serverSettings = new ServerSettings();
    private final ConcurrentHashMap<String, String> registry = new ConcurrentHashMap<>();

    @Override
    public ServerSettings getServerSettings() {
        return serverSettings;
    }

    @Override
    public String getRegistryValue(String key) {
        return registry.get(key);
    }

    @Override
    public void setRegistryValue(String key, String value) {
        if (value == null) {
            registry.remove(key);
        } else {
            registry.put(key, value);
        }
    }
}
