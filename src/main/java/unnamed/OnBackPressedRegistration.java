/*
 * Links a back callback to its owning registry and that registry's dispatcher. enabledFlag keeps
 * the last requested value, while enabled keeps the effective one, which also needs the source
 * callback enabled. setEnabled asks the dispatcher to refresh only when the effective value
 * changes. unregister removes this from the registry and the dispatcher's lists and clears any
 * in-progress state.
 */
package unnamed;

import kotlin.collections.EmptyList;

public final class OnBackPressedRegistration {
    public final BackCallback dispatcherSource;

    public final NavigationInfo callback;

    public final EmptyList inputs;

    public final EmptyList inputsCopy;
    public boolean enabled;
    public boolean enabledFlag;
    public CallbackRegistry owner;

    /**
     * enabled starts from the source's current state while enabledFlag starts true; inputs and
     * inputsCopy both hold the shared empty list.
     */
    public OnBackPressedRegistration(BackCallback dispatcherSource, NavigationInfo callback) {
        boolean isEnabled = dispatcherSource.isEnabled();
        this.callback = callback;
        this.inputs = EmptyList.INSTANCE;
        this.inputsCopy = this.inputs;
        this.enabled = isEnabled;
        this.dispatcherSource = dispatcherSource;
        this.enabledFlag = true;
    }

    public final boolean isEnabled() {
        CallbackRegistry registry = this.owner;
        // Reports false while the owning registry is disabled, whatever this registration's own
        // flag says; with no owner, only the flag counts.
        if (((registry == null || registry.enabled) ? this : null) == null) {
            return false;
        }
        return this.enabled;
    }

    public final void unregister() {
        CallbackRegistry registry = this.owner;
        // Acts only if this was still in the registry, so a repeated call, or one made before
        // registration, does nothing.
        if (registry != null && registry.callbacks.remove(this)) {
            NavigationDispatcher dispatcher = registry.dispatcher;
            if (equals(dispatcher.inProgressCallback)) {
                // When this is the in-progress callback and progressDirection is -1, the source
                // gets handleOnBackCancelled before the dispatcher's in-progress fields are reset.
                if (dispatcher.progressDirection == -1) {
                    this.dispatcherSource.handleOnBackCancelled();
                }
                dispatcher.inProgressCallback = null;
                dispatcher.progressDirection = 0;
                dispatcher.inProgressEvent = null;
            }
            dispatcher.activeCallbacks.remove(this);
            dispatcher.pendingCallbacks.remove(this);
            // owner is cleared before the refresh, so isEnabled no longer consults the old
            // registry.
            this.owner = null;
            dispatcher.updateEnabledState();
        }
    }

    public final void setEnabled(boolean requested) {
        boolean effective;
        this.enabledFlag = requested;
        // For example, a request of true while the source is disabled gives an effective false,
        // while enabledFlag still records true.
        if (!requested || !this.dispatcherSource.isEnabled()) {
            effective = false;
        } else {
            effective = true;
        }
        if (this.enabled != effective) {
            this.enabled = effective;
            CallbackRegistry registry = this.owner;
            if (registry != null) {
                NavigationDispatcher dispatcher = registry.dispatcher;
                if (dispatcher != null) {
                    dispatcher.updateEnabledState();
                }
            }
        }
    }
}
