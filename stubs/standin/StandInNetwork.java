/*
 * Stand-in network for the servers the app reads and that can't be reached here: the Wikipedia
 * API (its langlinks query, answered from network/wikipedia/langlinks.json) and the offline-ads
 * server (the files of network/ads). Installed once per process as the handler of http and
 * https, the way a device has its network; every other host is unknown, so no run leaves this
 * machine and the app's URLs stay as they are.
 */
package standin;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class StandInNetwork implements URLStreamHandlerFactory {

    /** Host and path prefix of the offline-ads server (R.string.url_offline_ads_download). */
    private static final String ADS_HOST = "ads.example";
    private static final String ADS_PATH = "/offline/";

    private static boolean installed = false;
    private final File folder;

    private StandInNetwork(File folder) {
        this.folder = folder;
    }

    /** Makes folder (stubs/network) this process's network; later calls change nothing. */
    public static synchronized void install(File folder) {
        if (installed)
            return;
        try {
            URL.setURLStreamHandlerFactory(new StandInNetwork(folder));
        } catch (Error alreadySet) {
            // an earlier class loader of this process installed it already
        }
        installed = true;
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        if (!"http".equals(protocol) && !"https".equals(protocol))
            return null;
        return new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL url) {
                return new Connection(url);
            }
        };
    }

    private final class Connection extends HttpURLConnection {
        private byte[] body = null;

        Connection(URL url) {
            super(url);
        }

        @Override
        public void connect() throws IOException {
            if (connected)
                return;
            String host = url.getHost();
            String path = url.getPath();
            if (host.endsWith(".wikipedia.org") && path.equals("/w/api.php")) {
                body = wikipediaAnswer(query(url)).getBytes("UTF-8");
                responseCode = HTTP_OK;
            } else if (host.equals(ADS_HOST) && path.startsWith(ADS_PATH)) {
                File file = new File(new File(folder, "ads"), path.substring(ADS_PATH.length()));
                responseCode = file.isFile() ? HTTP_OK : HTTP_NOT_FOUND;
                if (file.isFile())
                    body = Files.readAllBytes(file.toPath());
            } else {
                throw new UnknownHostException(host);
            }
            connected = true;
        }

        @Override
        public int getResponseCode() throws IOException {
            connect();
            return responseCode;
        }

        @Override
        public InputStream getInputStream() throws IOException {
            connect();
            if (body == null)
                throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream(body);
        }

        @Override
        public void disconnect() {
        }

        @Override
        public boolean usingProxy() {
            return false;
        }
    }

    private static Map<String, String> query(URL url) throws UnsupportedEncodingException {
        Map<String, String> params = new HashMap<>();
        if (url.getQuery() != null) {
            for (String pair : url.getQuery().split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    /** The API's JSON (format=json) for action=query&prop=langlinks over the asked titles. */
    private String wikipediaAnswer(Map<String, String> params) throws IOException {
        if (!"query".equals(params.get("action")) || !"langlinks".equals(params.get("prop")) || params.get("titles") == null)
            return "{\"batchcomplete\":\"\"}";
        JSONObject data;
        try {
            data = new JSONObject(new String(Files.readAllBytes(new File(folder, "wikipedia/langlinks.json").toPath()), "UTF-8"));
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StringBuilder pages = new StringBuilder();
        for (String asked : params.get("titles").split("\\|")) {
            // Underscores become spaces here without the "normalized" list that the real API adds
            // to its answer when it rewrites a title.
            String title = asked.replace('_', ' ');
            // Page ids here come from the title's hash, from 1000 to 66535, and every title gets a
            // page; the real API gives stored ids and marks an absent title with a negative id and
            // "missing".
            int pageId = 1000 + (title.hashCode() & 0xffff);
            if (pages.length() > 0)
                pages.append(',');
            pages.append('"').append(pageId).append("\":{\"pageid\":").append(pageId)
                    .append(",\"ns\":0,\"title\":").append(quote(title));
            JSONObject links = data.optJSONObject(title);
            if (links != null) {
                pages.append(",\"langlinks\":[");
                for (Iterator<String> langs = links.keys(); langs.hasNext(); ) {
                    String lang = langs.next();
                    pages.append("{\"lang\":").append(quote(lang)).append(",\"*\":").append(quote(links.optString(lang))).append('}');
                    if (langs.hasNext())
                        pages.append(',');
                }
                pages.append(']');
            }
            pages.append('}');
        }
        return "{\"batchcomplete\":\"\",\"query\":{\"pages\":{" + pages + "}}}";
    }

    /** A JSON string as the API writes it: quotes and backslashes escaped, non-ASCII as \\uXXXX. */
    private static String quote(String text) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\')
                quoted.append('\\').append(c);
            else if (c < 0x20 || c > 0x7e)
                quoted.append(String.format("\\u%04x", (int) c));
            else
                quoted.append(c);
        }
        return quoted.append('"').toString();
    }
}
