/*
 * Holds three overlay flags, all false until the first reset sets them together.
 */
package overlay;

/** The overlay on the live view: three on/off flags that reset sets. */
public final class OverlayController {
    public boolean first, second, third;

    public void reset(boolean first, boolean second, boolean third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
