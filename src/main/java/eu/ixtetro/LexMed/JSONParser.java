package eu.ixtetro.LexMed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Fetches the text a URL answers, such as the Wikipedia API's JSON that DetailsBrowser reads.
 */
public class JSONParser {

    /**
     * @return the body as text, or "" when nothing comes back
     */
    public String getJSONFromUrl(String url) {
        // Any IOException, including a failed connection, gives "". A caller cannot tell it from
        // an empty body.
        try {
            InputStream input = new URL(url).openConnection().getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) != -1) {
                body.write(buffer, 0, read);
            }
            input.close();
            // The bytes are decoded once they are all read, so a multi-byte character split
            // between reads stays whole.
            return body.toString("UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }
}
