package bririlin.schuecalmobileapp.offline;

/**
 * DownloadDelegate is called to inform the GUI about the progress of the current download or when the download
 * is completed
 */
public interface DownloadDelegate {
    /**
     * current counts started requests; total counts requests queued so far and can grow while the
     * download runs.
     */
    void onProgress(int current, int total);

    public void onCompletion();
}
