package unnamed;

final class SnapshotThread extends Thread
{
    private CameraCapture loader;

    SnapshotThread(CameraCapture loader)
    {
        this.loader = loader;
    }

    public final void run()
    {
        try
        {
            CameraCapture.setPhotoData(loader, CameraCapture.snapshotOf(this.loader));
            CameraCapture.getPlayer(loader).stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.loader.stop();
            MainScreen.showAlert(e.toString());
        }

        if (CameraCapture.getPhotoData(loader) != null)
        {
            CameraCapture.getOverlay(loader).load();
        }
    }
}
