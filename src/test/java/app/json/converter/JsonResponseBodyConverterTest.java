/*
 * Checks the default JSON converter's response side. One JSON object converts to a ServerResponse
 * whose getResponse returns the message. A body with a second value after the first is refused
 * with an exception.
 */
package app.json.converter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import org.junit.Test;

import java.lang.annotation.Annotation;

import melmelor.magnum.me.il2bosmap.bosservice.ServerResponse;

public class JsonResponseBodyConverterTest {
    private static Object convert(String json) throws Exception {
        return JsonConverterFactory.createDefault()
                .responseBodyConverter(ServerResponse.class, new Annotation[0], null)
                .convert(ResponseBody.create(MediaType.parse("application/json"), json));
    }

    @Test
    public void oneDocumentParsesAndTrailingContentIsRefused() throws Exception {
        assertEquals("ok", ((ServerResponse) convert("{\"result\": 0, \"message\": \"ok\"}")).getResponse());
        // Two top-level objects in one body must fail instead of returning the first one.
        assertThrows(Exception.class, () -> convert("{\"result\": 0} {\"result\": 1}"));
    }
}
