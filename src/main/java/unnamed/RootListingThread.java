/*
 * Lists the file system roots on its own thread, writing each root name into the browser's roots
 * array at the current count and then raising the count, and finally tells the browser loading
 * finished. On failure it closes the listing and shows the error alert.
 */
package unnamed;

import java.util.Enumeration;

import javax.microedition.io.file.FileSystemRegistry;

final class RootListingThread extends Thread
{
    private FileBrowser owner;

    RootListingThread(FileBrowser owner)
    {
        this.owner = owner;
    }

    public final void run()
    {
        try
        {
            Enumeration e = FileSystemRegistry.listRoots();

            while (e.hasMoreElements())
            {
                // The array is not grown here; it must already fit every root.
                String[] roots = FileBrowser.getRoots(this.owner);
                int rootIndex = FileBrowser.getRootCount(this.owner);
                FileBrowser.setRootCount(this.owner, rootIndex + 1);
                roots[rootIndex] = (String)e.nextElement();
            }

            FileBrowser.onRootsLoaded(this.owner);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.owner.closeListing();
            MainScreen.showAlert(FileBrowser.errorMessage());
        }
    }
}
