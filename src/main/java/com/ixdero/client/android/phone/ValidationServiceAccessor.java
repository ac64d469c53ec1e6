/*
 * Sends a batch of phone numbers to the HTTPS "validatenumbers" endpoint and turns the reply into
 * a map from each number to a boolean. The public method builds the JSON request, writes it and
 * hands the response stream to the protected parser. The parser only reads the "phoneNumbers"
 * object from the reply.
 */
package com.ixdero.client.android.phone;

import android.content.Context;
import android.net.Uri;

import com.ixdero.client.android.library.R;
import com.ixdero.client.android.util.JsonReaderWrapper;
import com.ixdero.client.android.util.NetworkUtil;
import com.google.common.collect.Maps;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationServiceAccessor {
    static Logger log = LoggerFactory.getLogger(ValidationServiceAccessor.class);

    private final NetworkUtil networkUtil = new NetworkUtil();

    /**
     * Posts a body of the form {"phoneNumbers":["123","456"]} and returns whatever the server
     * reports for each number. Network failures propagate as IOException.
     */
    public Map<String,Boolean> getValidatorResponse(Context context, Collection<String> numbers) throws IOException {
        Uri uri = getUri(context);
        HttpURLConnection conn = networkUtil.getHttpsConnectionFrom(context, uri);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.addRequestProperty("Content-Type", "application/json");
        JSONObject obj;
        try {
            obj = new JSONObject();
            obj.put("phoneNumbers", new JSONArray(numbers));
        } catch(JSONException e) {
            // JSON building is not expected to fail here, so the error is rethrown unchecked
            // instead of being added to the method's declared exceptions.
            throw new RuntimeException(e);
        }
        
        log.debug("ValidationServiceAccessor checking numbers: " + obj.toString());
        try {
            // Writes the body as UTF-8 and closes the output stream before the response is read,
            // which completes the request.
            conn.getOutputStream().write(obj.toString().getBytes("UTF-8"));
            conn.getOutputStream().close();
    
            return getValidatorResponse(new JsonReaderWrapper(conn.getInputStream()));
        } finally {
            // Runs on both success and failure, so the connection is always released.
            conn.disconnect();
        }
    }

    /**
     * Protected, like the parser, so a subclass can point the request elsewhere. The host comes
     * from a string resource and the path is fixed.
     */
    protected Uri getUri(Context context) {
        return new Uri.Builder().scheme("https")
                .authority(context.getString(R.string.API_CC_AUTHORITY))
                .path("validatenumbers")
                .build();
    }

    /**
     * Skips top-level fields until it reaches "phoneNumbers", then reads that object as
     * number-to-boolean pairs. For example,
     * {"status":"ok","phoneNumbers":{"123":true,"456":false}} gives {123=true, 456=false}.
     */
    protected Map<String, Boolean> getValidatorResponse(
            JsonReaderWrapper reader) throws IOException {
        Map<String, Boolean> validNumbers = Maps.newHashMap();

        reader.beginObject();
        while(reader.hasNext() && !reader.nextName().equals("phoneNumbers")) reader.skipValue();
            reader.beginObject();
                while(reader.hasNext())
                    validNumbers.put(reader.nextName(), reader.nextBoolean());
            reader.endObject();
        reader.endObject();

        return validNumbers;
    }
}
