// Stand-in for the game's net.minecraft.server.packs.repository.Pack: holds only what this project calls.
package net.minecraft.server.packs.repository;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.world.flag.FeatureFlagSet;

public class Pack {
    private final PackLocationInfo location;
    private final ResourcesSupplier resources;
    private final Metadata metadata;
    private final PackSelectionConfig selectionConfig;

    public Pack(PackLocationInfo location, ResourcesSupplier resources, Metadata metadata, PackSelectionConfig selectionConfig) {
        this.location = location; this.resources = resources; this.metadata = metadata; this.selectionConfig = selectionConfig;
    }

    public String getId() { return location.id(); }
    public PackLocationInfo location() { return location; }
    public Component getTitle() { return location.title(); }
    public Component getDescription() { return metadata.description(); }
    public PackCompatibility getCompatibility() { return metadata.compatibility(); }
    public boolean isRequired() { return selectionConfig.required(); }
    public boolean isFixedPosition() { return selectionConfig.fixedPosition(); }
    public Position getDefaultPosition() { return selectionConfig.defaultPosition(); }
    /**
     * Opens only the primary resources and ignores the metadata overlays, which the game layers on
     * top when it opens a pack.
     */
    public PackResources open() { return resources.openPrimary(location); }

    public enum Position { TOP, BOTTOM }

    public interface ResourcesSupplier {
        PackResources openPrimary(PackLocationInfo location);
    }

    public record Metadata(Component description, PackCompatibility compatibility, FeatureFlagSet requestedFeatures, List<String> overlays) {}
}
