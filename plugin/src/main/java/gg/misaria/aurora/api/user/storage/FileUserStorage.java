/*
 * Keeps each user in a YAML file of their own, named by their UUID, for a single server. The
 * storage locks live in memory, since no other server reads these files.
 */
package gg.misaria.aurora.api.user.storage;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Collection;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.Nullable;

public class FileUserStorage extends UserStorage {
    private final File folder;
    private final Set<UUID> locked = ConcurrentHashMap.newKeySet();

    /**
     * @param folder where the users' files go
     */
    public FileUserStorage(File folder) {
        this.folder = folder;
    }

    @Override
    public boolean tryLockUser(UUID uuid) {
        return locked.add(uuid);
    }

    @Override
    public void unlockUser(UUID uuid) {
        locked.remove(uuid);
    }

    @Override
    public boolean isLocked(UUID uuid) {
        return locked.contains(uuid);
    }

    @Override
    public void renewLocks(Collection<UUID> uuids) {
        // Locks in memory don't run out
    }

    @Override
    @Nullable
    protected String read(UUID uuid) throws IOException {
        var file = file(uuid);
        return file.exists() ? Files.readString(file.toPath()) : null;
    }

    @Override
    protected void write(UUID uuid, String data) throws IOException {
        Files.createDirectories(folder.toPath());
        Files.writeString(file(uuid).toPath(), data);
    }

    private File file(UUID uuid) {
        return new File(folder, uuid + ".yml");
    }
}
