/*
 * Takes a camera snapshot on its own thread, stores it as the photo data and stops the player. On
 * failure it stops the capture and shows an alert.
 */
package unnamed;

final class SnapshotThread extends Thread
{
    private CameraCapture cameraCapture;

    SnapshotThread(CameraCapture cameraCapture)
    {
        this.cameraCapture = cameraCapture;
    }

    public final void run()
    {
        try
        {
            CameraCapture.setPhotoData(cameraCapture, CameraCapture.snapshotOf(this.cameraCapture));
            CameraCapture.getPlayer(cameraCapture).stop();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            this.cameraCapture.stop();
            MainScreen.showAlert(e.toString());
        }

        // Only the stored photo data decides this, so a failure after the data was stored still
        // loads the overlay.
        if (CameraCapture.getPhotoData(cameraCapture) != null)
        {
            CameraCapture.getOverlay(cameraCapture).load();
        }
    }
}
