/*
 * A shared store of pending user operations: rows are appended with a serialized payload, fetched
 * per user, claimed by one processor, completed with a result, and read back by id.
 */
package gg.misaria.aurora.api.user.operation;

import gg.misaria.aurora.api.util.NamespacedId;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public interface OperationLog {
    record Entry(long id, UUID uuid, NamespacedId type, String payload) {}

    // Returns the id of the appended operation, or a negative value on failure
    long append(UUID uuid, NamespacedId type, String payload);

    // Users that have pending operations which can be processed here
    Set<UUID> fetchProcessableUsers();

    /**
     * Rows for one user that are waiting to be processed.
     */
    List<Entry> fetchPending(UUID uuid);

    // Tries to claim the processing of an operation, returning whether this caller won the claim
    boolean claim(long id);

    // Records the result of a finished operation
    void complete(long id, OperationResult result);

    /**
     * Results keyed by operation id, for those of the given ids that have one.
     */
    Map<Long, OperationResult> fetchResults(Collection<Long> ids);

    void cleanup();
}
