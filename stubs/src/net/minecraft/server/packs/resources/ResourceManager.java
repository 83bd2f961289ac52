// Stand-in for the game's net.minecraft.server.packs.resources.ResourceManager: holds only what this project calls.
package net.minecraft.server.packs.resources;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Optional;

import net.minecraft.resources.Identifier;

/** Finds assets on the class path, under assets/<namespace>/<path>. */
public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        URL url = ResourceManager.class.getClassLoader().getResource("assets/" + id.getNamespace() + "/" + id.getPath());
        return url == null ? Optional.empty() : Optional.of(new Resource(url));
    }

    public InputStream open(Identifier id) throws IOException {
        Optional<Resource> r = getResource(id);
        if (r.isEmpty()) throw new FileNotFoundException(id.toString());
        return r.get().open();
    }
}
