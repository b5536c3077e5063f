/*
 * Builds Volley requests for the mobile API's project, item, file, document set, field, opening
 * and article endpoints. Each method forms its URL through createURL, may append a size or type
 * query, and wraps the URL in a request class together with the caller's listeners. Methods that
 * return JSON take a String listener, while thumbnails, PDFs and file contents take a byte[]
 * listener. Nothing here sends a request; RequestQueue, which runs added requests one at a time,
 * caches each response keyed by the request's URL.
 */
package bririlin.schuecalmobileapp.offline;

import com.android.volley.Response;

import bririlin.schuecalmobileapp.offline.requests.DocumentSetDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.DocumentSetFileDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.FieldDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.FileDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.FileRequest;
import bririlin.schuecalmobileapp.offline.requests.FittingArticlesRequest;
import bririlin.schuecalmobileapp.offline.requests.ItemDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.ProjectDetailRequest;
import bririlin.schuecalmobileapp.offline.requests.SchueCalRequest;
import bririlin.schuecalmobileapp.service.HTTPHandler;

/**
 * RequestFactory creates different types of {@link com.android.volley.Request} subclasses for different {@link bririlin.schuecalmobileapp.activemodel.ActiveModel}
 * classes and calls
 */
public class RequestFactory {

    /**
     * MIME type strings passed as the content type argument: PNG for every thumbnail, PDF for
     * calculation and bulk lists, and JSON for the contact and message requests.
     */
    private static final String IMAGE_PNG = "image/png";
    private static final String APPLICATION_PDF = "application/pdf";
    private static final String APPLICATION_JSON = "application/json";

    /**
     * Generates a URL for the given object id and endpoint
     */
    private static String createURL(String endpoint, String id) {
        // Only id goes through urlEncode, while endpoint is used as given, so multi-segment
        // endpoints such as projects/calculation keep their slashes. For endpoint files, the path
        // is /mobileapi/files/ followed by the encoded id.
        String url = "/mobileapi/" + endpoint + "/" + HTTPHandler.getInstance().urlEncode(id);
        // HTTPHandler turns the relative path into the full API URI; the size and type queries are
        // appended after this step.
        return HTTPHandler.getInstance().prepareApiEndpointUri(url);
    }

    /**
     * Uses the same base URL as the project thumbnail request but without the size query, so the
     * two responses get different cache keys in RequestQueue.
     */
    public static ProjectDetailRequest createProjectDetailRequest(String projectId, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        String url = createURL("projects", projectId);
        return new ProjectDetailRequest(url, jsonListener, errorListener);
    }

    public static FileRequest createProjectThumbnailRequest(String projectId, int size, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        // Size becomes a query parameter after the URI is prepared, so size 128 ends the URL with
        // ?size=128. The request is sent as GET, unlike the calculation and bulk list requests.
        String url = createURL("projects", projectId) + "?size=" + size;
        return new FileRequest(FileRequest.Method.GET, url, IMAGE_PNG, fileListener, errorListener);
    }

    public static FileRequest createProjectCalculationRequest(String projectId, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        // The PDF requests use POST and put the action into the endpoint path rather than into a
        // query.
        String url = createURL("projects/calculation", projectId);
        return new FileRequest(FileRequest.Method.POST, url, APPLICATION_PDF, fileListener, errorListener);
    }

    public static FileRequest createProjectBulkListRequest(String projectId, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("projects/bulklist", projectId);
        return new FileRequest(FileRequest.Method.POST, url, APPLICATION_PDF, fileListener, errorListener);
    }

    public static SchueCalRequest createProjectContactDetailRequest(String projectId, String type, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        // type is appended without urlEncode, so callers pass a value already valid in a query
        // string. The result is a POST expecting JSON through SchueCalRequest rather than a
        // dedicated detail class.
        String url = createURL("projects/contacts", projectId) + "?type=" + type;
        return new SchueCalRequest(SchueCalRequest.Method.POST, url, APPLICATION_JSON, jsonListener, errorListener);
    }

    //Item/Folder Contents

    public static FileRequest createItemThumbnailRequest(String itemId, int size, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        // Item thumbnails share the items base URL with createItemDetailRequest; only the size
        // query tells them apart.
        String url = createURL("items", itemId) + "?size=" + size;
        return new FileRequest(FileRequest.Method.GET, url, IMAGE_PNG, fileListener, errorListener);
    }

    public static ItemDetailRequest createItemDetailRequest(String itemId, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        String url = createURL("items", itemId);
        return new ItemDetailRequest(url, jsonListener, errorListener);
    }

    public static FileDetailRequest createFileDetailRequest(String fileId, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        String url = createURL("files", fileId);

        return new FileDetailRequest(url, jsonListener, errorListener);
    }

    public static FileRequest createFileThumbnailRequest(String fileId, int size, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("files", fileId) + "?size=" + size;
        return new FileRequest(FileRequest.Method.GET, url, IMAGE_PNG, fileListener, errorListener);
    }

    public static FileRequest createFileContentRequest(String fileId, String contentType, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("files/content", fileId);
        // The caller's contentType fills the slot that the other file requests fill with a fixed
        // MIME type, so the file's own type travels with the request.
        return new FileRequest(FileRequest.Method.POST, url, contentType, fileListener, errorListener);
    }

    /**
     * Works like createFileContentRequest but on the documentsetfiles/content endpoint, so
     * document set files are fetched from their own path.
     */
    public static FileRequest createDocumentSetFileContentRequest(String fileId, String contentType, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("documentsetfiles/content", fileId);
        return new FileRequest(FileRequest.Method.POST, url, contentType, fileListener, errorListener);
    }

    public static DocumentSetFileDetailRequest createDocumentSetFileDetailRequest(String fileId, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        String url = createURL("documentsetfiles", fileId);
        return new DocumentSetFileDetailRequest(url, jsonListener, errorListener);
    }

    public static FileRequest createDocumentSetFileThumbnailRequest(String fileId, int size, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("documentsetfiles", fileId) + "?size=" + size;
        return new FileRequest(FileRequest.Method.GET, url, IMAGE_PNG, fileListener, errorListener);
    }

    public static DocumentSetDetailRequest createDocumentSetDetailRequest(String documentId, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        String url = createURL("documentsets", documentId);
        return new DocumentSetDetailRequest(url, jsonListener, errorListener);
    }

    /**
     * Messages are fetched by POST on items/messages and read back as JSON text.
     */
    public static SchueCalRequest createItemMessagesRequest(String itemId, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        String url = createURL("items/messages", itemId);
        return new SchueCalRequest(SchueCalRequest.Method.POST, url, APPLICATION_JSON, jsonListener, errorListener);
    }

    public static FileRequest createItemCalculationRequest(String itemId, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("items/calculation", itemId);
        return new FileRequest(FileRequest.Method.POST, url, APPLICATION_PDF, fileListener, errorListener);
    }

    public static FileRequest createItemBulkListRequest(String itemId, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("items/bulklist", itemId);
        return new FileRequest(FileRequest.Method.POST, url, APPLICATION_PDF, fileListener, errorListener);
    }

    /**
     * The parameter is named itemId but goes to the fields endpoint, as does the fitting articles
     * request below.
     */
    public static FieldDetailRequest createFieldDetailRequest(String itemId, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        String url = createURL("fields", itemId);
        return new FieldDetailRequest(url, jsonListener, errorListener);
    }

    public static FittingArticlesRequest createFittingArticlesRequest(String itemId, Response.Listener<String> jsonListener, Response.ErrorListener errorListener) {
        String url = createURL("fields/fittingarticles", itemId);
        return new FittingArticlesRequest(url, jsonListener, errorListener);
    }

    /**
     * Opening thumbnails come from the openings endpoint as GET with a PNG content type.
     */
    public static FileRequest createOpeningThumbnailRequest(String itemId, int size, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("openings", itemId) + "?size=" + size;
        return new FileRequest(FileRequest.Method.GET, url, IMAGE_PNG, fileListener, errorListener);
    }

    /**
     * Uses the articles endpoint, not fields, even though the fitting article list comes from
     * fields/fittingarticles.
     */
    public static FileRequest createFittingArticleThumbnailRequest(String itemId, int size, Response.Listener<byte[]> fileListener, Response.ErrorListener errorListener) {
        String url = createURL("articles", itemId) + "?size=" + size;
        return new FileRequest(FileRequest.Method.GET, url, IMAGE_PNG, fileListener, errorListener);
    }

}
