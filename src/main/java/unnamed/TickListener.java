package unnamed;

/**
 * Callback receiving each tick together with the time value passed in.
 */
public interface TickListener {
    public void onTick(long time);
}
