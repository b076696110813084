package com.Dravinor.Alarm.Sounds.Notification.Effects.Music.Ringtones;

import java.util.HashMap;
import java.util.Map;

// SKELETON: to be filled in (issue 8)
final class AdNetworkSettings {
    private static final AdNetworkSettings instance = new AdNetworkSettings();
    final Map<String, Boolean> enabledNetworks = new HashMap<>();

    static AdNetworkSettings getInstance() { return instance; }
}
