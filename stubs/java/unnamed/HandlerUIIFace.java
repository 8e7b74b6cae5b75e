/*
 * Stand-in for the third-party MIDlet wrapper's callback interface (the real one ships only as a binary
 * inside the wrapper SDK). The wrapper calls startPoint() when the app may start.
 */
package unnamed;

public interface HandlerUIIFace
{
    void startPoint();
}
