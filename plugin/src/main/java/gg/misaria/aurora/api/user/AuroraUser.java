/*
 * A player's data as one server holds it: the data holders, and whether they were read from
 * storage. A user that isn't loaded is a stand-in while the data loads, or after it couldn't be
 * read, and is never saved.
 */
package gg.misaria.aurora.api.user;

import gg.misaria.aurora.api.user.data.LocalizationData;
import gg.misaria.aurora.api.user.data.StashData;
import gg.misaria.aurora.api.user.data.UserDataHolder;

import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.entity.Player;
import org.jetbrains.annotations.Nullable;

public class AuroraUser {
    private final UUID uuid;
    private final List<UserDataHolder> dataHolders;
    private final boolean loaded;

    public AuroraUser(UUID uuid, List<UserDataHolder> dataHolders, boolean loaded) {
        this.uuid = uuid;
        this.dataHolders = List.copyOf(dataHolders);
        this.loaded = loaded;
    }

    public UUID getUniqueId() {
        return uuid;
    }

    /**
     * Whether the data was read from storage; while it isn't, the holders are empty.
     */
    public boolean isLoaded() {
        return loaded;
    }

    public List<UserDataHolder> getDataHolders() {
        return dataHolders;
    }

    public StashData getStashData() {
        return holder(StashData.class);
    }

    public LocalizationData getLocalizationData() {
        return holder(LocalizationData.class);
    }

    /**
     * The player when they're online on this server, otherwise null.
     */
    @Nullable
    public Player getPlayer() {
        return Bukkit.getPlayer(uuid);
    }

    private <T extends UserDataHolder> T holder(Class<T> type) {
        for (var holder : dataHolders) {
            if (type.isInstance(holder)) return type.cast(holder);
        }
        throw new IllegalStateException("User " + uuid + " has no " + type.getSimpleName());
    }
}
