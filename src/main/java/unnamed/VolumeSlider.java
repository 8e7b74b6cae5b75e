/*
 * A ProgressItem that the -3 and -4 keys step down or up by one within 0 to max, reporting each
 * new value to the listener after the keyHandler declines the key.
 */
package unnamed;

public final class VolumeSlider extends ProgressItem
{
  public SliderListener listener;
  
  public VolumeSlider(BaseScreen paramBaseScreen, String paramString)
  {
    super(paramBaseScreen, paramString);
  }
  
  protected final boolean onKeyPressed(int paramInt)
  {
    if ((this.keyHandler != null) && (this.keyHandler.handleKey(paramInt)))
    {
      return true;
    }
    // At 0 or at max the key is not consumed.
    if ((paramInt == -3) && (this.value > 0L))
    {
      setValue(this.value - 1L);
      if (this.listener != null) {
        this.listener.onValueChanged(this.value);
      }
      return true;
    }
    if ((paramInt == -4) && (this.value < this.max))
    {
      setValue(this.value + 1L);
      if (this.listener != null) {
        this.listener.onValueChanged(this.value);
      }
      return true;
    }
    return false;
  }
}
