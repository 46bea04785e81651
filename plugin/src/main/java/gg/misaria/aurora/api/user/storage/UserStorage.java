/*
 * Where users are kept between sessions, and the lock that says which server works on a user.
 * Every storage writes a user as the same YAML text, a section per data holder named by the
 * holder's id, and only says where the text goes and how the lock is held.
 */
package gg.misaria.aurora.api.user.storage;

import gg.misaria.aurora.Aurora;
import gg.misaria.aurora.api.user.AuroraUser;
import gg.misaria.aurora.api.user.data.UserDataHolder;

import java.util.Collection;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import org.bukkit.configuration.MemoryConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.jetbrains.annotations.Nullable;

public abstract class UserStorage {

    /**
     * Takes the user's storage lock, so no other server loads or edits the user.
     *
     * @return whether this server holds the lock now
     */
    public abstract boolean tryLockUser(UUID uuid);

    /**
     * Lets go of the user's storage lock when this server holds it.
     */
    public abstract void unlockUser(UUID uuid);

    /**
     * Whether any server holds the user's storage lock.
     */
    public abstract boolean isLocked(UUID uuid);

    /**
     * Keeps the locks of these users, which this server holds, from running out.
     */
    public abstract void renewLocks(Collection<UUID> uuids);

    /**
     * The user's stored text, or null when nothing is stored for them.
     */
    @Nullable
    protected abstract String read(UUID uuid) throws Exception;

    protected abstract void write(UUID uuid, String data) throws Exception;

    /**
     * Lets go of what the storage holds open.
     */
    public void close() {
    }

    /**
     * Reads the user into fresh data holders. A user with nothing stored yet gets empty ones.
     *
     * @param dataHolders creates the holders a user has
     * @return the user, not loaded when the stored data can't be read
     */
    public AuroraUser loadUser(UUID uuid, List<Supplier<? extends UserDataHolder>> dataHolders) {
        List<UserDataHolder> holders = dataHolders.stream().<UserDataHolder>map(Supplier::get).toList();
        try {
            var data = read(uuid);
            if (data != null) {
                var yaml = new YamlConfiguration();
                yaml.loadFromString(data);
                for (var holder : holders) {
                    var section = yaml.getConfigurationSection(holder.getId().toString());
                    if (section != null) holder.deserializeFrom(section);
                }
            }
            return new AuroraUser(uuid, holders, true);
        } catch (Exception e) {
            Aurora.logger().severe("Failed to load user " + uuid + ": " + e);
            return new AuroraUser(uuid, holders, false);
        }
    }

    /**
     * Writes the user's data holders.
     *
     * @return whether the user was saved
     */
    public boolean saveUser(AuroraUser user, SaveReason reason) {
        var yaml = new YamlConfiguration();
        for (var holder : user.getDataHolders()) {
            var section = new MemoryConfiguration();
            holder.serializeInto(section);
            yaml.set(holder.getId().toString(), section);
        }
        try {
            write(user.getUniqueId(), yaml.saveToString());
            return true;
        } catch (Exception e) {
            Aurora.logger().severe("Failed to save user " + user.getUniqueId() + " (" + reason + "): " + e);
            return false;
        }
    }
}
