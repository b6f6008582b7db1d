package flipboard.toolbox.flipping;

/**
 * A view that the flipping pages tell when it comes into sight or leaves it.
 */
public interface FLViewIntf {
    /**
     * Both default to doing nothing, so implementers override only what they need.
     */
    default void setVisible(boolean visible) {
    }

    /** The view was shown (or hidden) to the user, for its usage event. */
    default void trackDisplay(boolean show) {
    }
}
