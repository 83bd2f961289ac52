// Stand-in for the game's com.mojang.renderpearl.api.device.DeviceInfo: holds only what this project calls.
package com.mojang.renderpearl.api.device;

public record DeviceInfo(String name, String vendorName, String backendName, double timestampPeriod, boolean isZZeroToOne) {}
