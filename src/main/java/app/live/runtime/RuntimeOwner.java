package app.live.runtime;

/** The container that owns the runtime while it is shown (LiveContainerFragment). */
public interface RuntimeOwner {
}
