/*
 * Holds one process-wide map from network name to an on/off flag, reached through getInstance.
 */
package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import java.util.HashMap;
import java.util.Map;

/**
 * Which ad networks are switched on, by network name. A network with no entry counts as on.
 */
final class AdNetworkSettings {
    private static final AdNetworkSettings instance = new AdNetworkSettings();

    /**
     * Package code reads and writes this map directly. The map does no locking of its own.
     */
    final Map<String, Boolean> enabledNetworks = new HashMap<>();

    private AdNetworkSettings() {
    }

    static AdNetworkSettings getInstance() {
        return instance;
    }
}
