/*
 * Keeps pending operations in memory for a single server, numbering them from 1 with a counter.
 * Claiming removes a row, so each row goes to at most one caller. Results aren't stored: complete
 * and cleanup do nothing and fetchResults is always empty, so waiters are only completed locally.
 */
package gg.misaria.aurora.api.user.operation;

import gg.misaria.aurora.api.util.NamespacedId;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicLong;

public class LocalOperationLog implements OperationLog {
    private final AtomicLong nextId = new AtomicLong();
    /**
     * Sorted by id, so fetchPending and fetchProcessableUsers see rows in append order.
     */
    private final ConcurrentSkipListMap<Long, Entry> pending = new ConcurrentSkipListMap<>();

    @Override
    public long append(UUID uuid, NamespacedId type, String payload) {
        // This log never fails an append, so it never returns a negative id.
        long id = nextId.incrementAndGet();
        pending.put(id, new Entry(id, uuid, type, payload));
        return id;
    }

    @Override
    public Set<UUID> fetchProcessableUsers() {
        var users = new HashSet<UUID>();
        for (var entry : pending.values()) {
            users.add(entry.uuid());
        }
        return users;
    }

    @Override
    public List<Entry> fetchPending(UUID uuid) {
        return pending.values().stream().filter(e -> e.uuid().equals(uuid)).toList();
    }

    @Override
    public boolean claim(long id) {
        // remove is atomic on the concurrent map, so only the first claimer gets true.
        return pending.remove(id) != null;
    }

    @Override
    public void complete(long id, OperationResult result) {
    }

    @Override
    public Map<Long, OperationResult> fetchResults(Collection<Long> ids) {
        return Map.of();
    }

    @Override
    public void cleanup() {
    }
}
