package flipboard.model;

import java.util.HashMap;
import java.util.Map;

import flipboard.json.JsonSerializable;

/**
 * One logged request to the app's server, kept for bug reports. The response is the parsed JSON
 * body, or notes about why there is none; its map is left raw because it holds either.
 */
public class RequestLogEntry extends JsonSerializable {
    /**
     * Starts empty, not null, because isFlipboardApiRequest calls contains on it, and that throws
     * on null.
     */
    public String url = "";
    public long startTimeUTC;
    public String flJobId;
    public String httpMethod;
    public int statusCode;
    public long responseSizeBytes;
    @SuppressWarnings("rawtypes")
    public Map response = new HashMap();
    public boolean finished;

    public boolean isFlipboardApiRequest() {
        return isFlipboardApiRequest(url);
    }

    /** The app's API lives under the "/v1/" path of its server. */
    public static boolean isFlipboardApiRequest(String url) {
        // A plain substring test: the path may match anywhere in the url, query string included.
        return url.contains("/v1/");
    }
}
