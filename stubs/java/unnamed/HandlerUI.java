/*
 * Stand-in for the third-party MIDlet wrapper (an ad and distribution SDK that ships only as a binary).
 * It shows nothing of its own: the constructor hands over to the app at once on the caller's thread,
 * QueryTheUrl leaves every URL as it is, and Request adds nothing to an HTTP request.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class HandlerUI
{
    public HandlerUI(MIDlet midlet)
    {
        ((HandlerUIIFace) midlet).startPoint();
    }

    public static String QueryTheUrl(String url)
    {
        return url;
    }

    public static void Request(HttpConnection connection) throws IOException
    {
    }
}
