/*
 * Stand-in camera, since MicroEmulator has none: a capture player with its VideoControl. The source
 * is 320x240. A snapshot is a JPEG of a picture drawn here, the time of day on green, at the width
 * and height the type string asks for. The display calls only keep their values: no preview is drawn.
 */
package javax.microedition.media;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.imageio.ImageIO;
import javax.microedition.media.control.VideoControl;

/**
 * Acts as a capture Player that is also its own VideoControl. The state field changes on each
 * lifecycle call, and getSnapshot draws a new picture on every call.
 */
final class CameraPlayer implements Player, VideoControl
{
    private static final int SOURCE_WIDTH = 320, SOURCE_HEIGHT = 240;

    private int state = UNREALIZED;
    private int displayWidth = SOURCE_WIDTH, displayHeight = SOURCE_HEIGHT;

    /**
     * The lifecycle calls set the state without JSR-135's checks, so none throws
     * IllegalStateException on a closed player. Listeners are ignored, so no player events ever
     * arrive.
     */
    public void realize()
    {
        state = REALIZED;
    }

    public void prefetch()
    {
        state = PREFETCHED;
    }

    public void start()
    {
        state = STARTED;
    }

    public void stop()
    {
        state = PREFETCHED;
    }

    public void deallocate()
    {
        state = REALIZED;
    }

    public void close()
    {
        state = CLOSED;
    }

    public int getState()
    {
        return state;
    }

    public long setMediaTime(long now)
    {
        return 0;
    }

    public long getMediaTime()
    {
        return TIME_UNKNOWN;
    }

    public long getDuration()
    {
        return TIME_UNKNOWN;
    }

    public String getContentType()
    {
        return "video/raw";
    }

    public void setLoopCount(int count)
    {
    }

    public void addPlayerListener(PlayerListener playerListener)
    {
    }

    public void removePlayerListener(PlayerListener playerListener)
    {
    }

    public Control getControl(String controlType)
    {
        return controlType.endsWith("VideoControl") ? this : null;
    }

    public Control[] getControls()
    {
        return new Control[] {this};
    }

    public Object initDisplayMode(int mode, Object arg)
    {
        return null;
    }

    public void setDisplayLocation(int x, int y)
    {
    }

    public void setDisplaySize(int width, int height)
    {
        displayWidth = width;
        displayHeight = height;
    }

    public void setDisplayFullScreen(boolean fullScreenMode)
    {
    }

    public void setVisible(boolean visible)
    {
    }

    public int getSourceWidth()
    {
        return SOURCE_WIDTH;
    }

    public int getSourceHeight()
    {
        return SOURCE_HEIGHT;
    }

    public int getDisplayWidth()
    {
        return displayWidth;
    }

    public int getDisplayHeight()
    {
        return displayHeight;
    }

    /** A JPEG of the time of day on green; "width=" and "height=" in the type string set its size. */
    public byte[] getSnapshot(String imageType) throws MediaException
    {
        int width = SOURCE_WIDTH, height = SOURCE_HEIGHT;
        // A null type gives a JPEG here, whereas JSR-135 uses PNG as the default capture format.
        String[] params = (imageType == null) ? new String[0] : imageType.split("&");
        for (int i = 0; i < params.length; i++)
        {
            if (params[i].startsWith("width="))
            {
                width = Integer.parseInt(params[i].substring(6));
            }
            else if (params[i].startsWith("height="))
            {
                height = Integer.parseInt(params[i].substring(7));
            }
        }
        BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setColor(new Color(0x30a050));
        g.fillRect(0, 0, width, height);
        g.setColor(Color.WHITE);
        g.drawString(new SimpleDateFormat("HH:mm:ss").format(new Date()), width / 3, height / 2);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try
        {
            ImageIO.write(picture, "jpeg", out);
        }
        catch (IOException e)
        {
            throw new MediaException(e.toString());
        }
        return out.toByteArray();
    }
}
