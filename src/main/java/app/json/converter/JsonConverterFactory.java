/*
 * Plugs Gson into Retrofit as the JSON converter for request and response bodies. For each
 * declared body type, the factory asks the shared Gson instance for a TypeAdapter and passes it,
 * with the same Gson, to a request or response converter. Because one Gson instance backs every
 * converter, its settings apply the same way to writing and reading.
 */
package app.json.converter;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Converter;
import retrofit2.Retrofit;

import java.lang.annotation.Annotation;
import java.lang.reflect.Type;

/**
 * Instances come only from the static factories, so the wrapped Gson is never null.
 */
public final class JsonConverterFactory extends Converter.Factory {

    private final Gson gson;

    private JsonConverterFactory(Gson gson) {
        this.gson = gson;
    }

    /**
     * Uses a Gson with default settings.
     */
    public static JsonConverterFactory createDefault() {
        return create(new Gson());
    }

    public static JsonConverterFactory create(Gson gson) {
        // Rejects null at construction time, so the failure appears here rather than on the first
        // conversion.
        if (gson == null) throw new NullPointerException("gson == null");
        return new JsonConverterFactory(gson);
    }

    @Override
    public Converter<?, RequestBody> requestBodyConverter(Type type, Annotation[] parameterAnnotations, Annotation[] methodAnnotations, Retrofit retrofit) {
        // Retrofit's parameter and method annotations are ignored, and the adapter is chosen from
        // the declared Java type alone. A List<Foo> parameter therefore gets Gson's adapter for
        // List<Foo>.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonRequestBodyConverter(gson, adapter);
    }

    @Override
    public Converter<ResponseBody, ?> responseBodyConverter(Type type, Annotation[] annotations, Retrofit retrofit) {
        // Any declared return type is accepted, so this factory claims every response body it is
        // offered.
        TypeAdapter<?> adapter = gson.getAdapter(TypeToken.get(type));
        return new JsonResponseBodyConverter(gson, adapter);
    }

}
