/*
 * Turns one Java object into a UTF-8 JSON request body. The object is written through the Gson
 * adapter into an in-memory buffer, and those bytes become the body.
 */
package app.json.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import app.buffer.Buffer;

import retrofit2.Converter;

import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

final class JsonRequestBodyConverter implements Converter<Object, RequestBody> {

    /**
     * Parsed once and reused for every body this converter creates.
     */
    private static final MediaType MEDIA_TYPE = MediaType.parse("application/json; charset=UTF-8");
    private final Gson gson;
    private final TypeAdapter adapter;

    JsonRequestBodyConverter(Gson gson, TypeAdapter adapter) {
        this.gson = gson;
        this.adapter = adapter;
    }

    @Override
    public RequestBody convert(Object value) throws IOException {
        Buffer buffer = new Buffer();
        // The explicit UTF_8 charset keeps the bytes consistent with the charset named in
        // MEDIA_TYPE.
        Writer writer = new OutputStreamWriter(buffer.outputStream(), StandardCharsets.UTF_8);
        JsonWriter jsonWriter = gson.newJsonWriter(writer);
        adapter.write(jsonWriter, value);
        // Closing the JsonWriter also closes the OutputStreamWriter, which flushes its pending
        // characters into the buffer. Without this, the body read on the next line could be
        // missing its tail.
        jsonWriter.close();
        return RequestBody.create(MEDIA_TYPE, buffer.readByteString().toByteArray());
    }
}
