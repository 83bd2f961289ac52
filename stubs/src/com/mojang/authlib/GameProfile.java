// Stand-in for the game's com.mojang.authlib.GameProfile: holds only what this project calls.
package com.mojang.authlib;

import java.util.UUID;

public record GameProfile(UUID id, String name) {}
