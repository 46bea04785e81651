/*
 * Why a user is being saved, for the log when a save fails.
 */
package gg.misaria.aurora.api.user.storage;

public enum SaveReason {
    /**
     * The player left the server.
     */
    QUIT,
    /**
     * The plugin is being disabled.
     */
    SHUTDOWN,
    /**
     * Anything else, such as an operation applied in storage.
     */
    CUSTOM
}
