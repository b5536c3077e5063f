package bririlin.schuecalmobileapp.offline;

import android.content.Context;

import bririlin.schuecalmobileapp.activemodel.Item;
import bririlin.schuecalmobileapp.activemodel.Project;
import bririlin.schuecalmobileapp.utils.SysUtils;

/**
 * BatchDownloader provides methods to bundle all relevant download requests for a new {@link Project} or
 * {@link Item} and take care of the correct sequence of the requests
 */
public class BatchDownloader {

    /**
     * Downloads all details of a {@link Project} to be available offline
     */
    public static Project downloadProject(Context context, String projectId, DownloadDelegate downloadDelegate) {
        SysUtils.logDebug("Starting batch download of project " + projectId);

        // Each download gets its own queue, so its request order, progress counts and completion
        // callback are not shared with other downloads.
        RequestQueue requestQueue = new RequestQueue(context);
        // The delegate is set before the model is created and loaded. Adding a first request can
        // start it at once and report progress.
        requestQueue.setDownloadDelegate(downloadDelegate);
        Project project = new Project(projectId, requestQueue, context);
        project.load(true);
        return project;
    }

    /**
     * Downloads all details of an {@link Item} to be available offline
     */
    public static Item downloadItem(Context context, String itemId, DownloadDelegate downloadDelegate) {
        SysUtils.logDebug("Starting batch download of item " + itemId);

        RequestQueue requestQueue = new RequestQueue(context);
        requestQueue.setDownloadDelegate(downloadDelegate);
        Item item = new Item(itemId, requestQueue, context);
        item.load(true);
        return item;
    }

}
