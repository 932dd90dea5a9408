/*
 * Parses a response body into a Java object with a Gson adapter. The body must hold exactly one
 * JSON value, and the body is closed on every path.
 */
package app.json.converter;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import okhttp3.ResponseBody;

import retrofit2.Converter;

import java.io.IOException;

final class JsonResponseBodyConverter implements Converter<ResponseBody, Object> {

    private final Gson gson;
    private final TypeAdapter adapter;

    JsonResponseBodyConverter(Gson gson, TypeAdapter adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public Object convert(ResponseBody responseBody) throws IOException {
        return fromResponse(responseBody);
    }

    /**
     * Reads through the body's character stream, so the charset declared by the response is
     * honoured.
     */
    public Object fromResponse(ResponseBody responseBody) throws IOException {
        JsonReader jsonReader = gson.newJsonReader(responseBody.charStream());
        try {
            Object result = adapter.read(jsonReader);
            // After the value is read, any leftover token is rejected. A body such as
            // {"a":1}{"b":2} throws instead of silently dropping the second object.
            if (jsonReader.peek() != JsonToken.END_DOCUMENT) {
                throw new JsonIOException("JSON document was not fully consumed.");
            } else {
                return result;
            }
        } finally {
            // Runs on both success and failure, so the connection is released even when parsing
            // throws.
            responseBody.close();
        }
    }

}
