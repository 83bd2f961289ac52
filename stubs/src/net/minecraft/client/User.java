// Stand-in for the game's net.minecraft.client.User: holds only what this project calls.
package net.minecraft.client;

import java.util.UUID;

/** The signed-in account. */
public class User {
    private final String name;
    private final UUID profileId;
    private final String accessToken;

    public User(String name, UUID profileId, String accessToken) {
        this.name = name;
        this.profileId = profileId;
        this.accessToken = accessToken;
    }

    public String getName() { return name; }

    public UUID getProfileId() { return profileId; }

    public String getAccessToken() { return accessToken; }
}
