package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

final class FileOpenThread extends Thread
{
    private FileBrowser owner;
    private final int index;

    FileOpenThread(FileBrowser owner, int index)
    {
        this.owner = owner;
        this.index = index;
    }

    public final void run()
    {
        try
        {
            FileBrowser.setFileConnection(
               this.owner, 
               (FileConnection)Connector.open(new StringBuffer().append("file:///") .append(((IconTextItem)this.owner.getItem(this.index)).text).toString(), Connector.READ));
            FileBrowser.onFileOpened(owner);
            // Reached only when the open succeeded, so a failure leaves the depth unchanged.
            FileBrowser.setFolderDepth(this.owner, FileBrowser.getFolderDepth(this.owner) + 1);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            MainScreen.showAlert(FileBrowser.errorMessage());
        }

    }
}
