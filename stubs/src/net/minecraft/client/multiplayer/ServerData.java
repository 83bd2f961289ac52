// Stand-in for the game's net.minecraft.client.multiplayer.ServerData: holds only what this project calls.
package net.minecraft.client.multiplayer;

public class ServerData {
    public String name;
    public String ip;

    public ServerData(String name, String ip) {
        this.name = name;
        this.ip = ip;
    }
}
