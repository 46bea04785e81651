/*
 * Collects the operations an applied operation emits for other users, in emit order, for its
 * caller to pass on afterwards.
 */
package gg.misaria.aurora.api.user.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public class OperationContext {
    public record EmittedOperation(UUID target, UserOperation operation) {}

    private final List<EmittedOperation> emitted = new ArrayList<>();

    public void emit(UUID target, UserOperation operation) {
        emitted.add(new EmittedOperation(target, operation));
    }

    public List<EmittedOperation> getEmitted() {
        // Returns the list itself, so later emits show up in it.
        return emitted;
    }
}
