package unnamed;

/**
 * Receives the new value of a VolumeSlider after each key step.
 */
public interface SliderListener {
    public void onValueChanged(long value);
}
