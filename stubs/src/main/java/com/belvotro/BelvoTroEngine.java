// Stand-in for the BelvoTro engine: the engine is the maker's own product and can't be had here,
// so this one hands the script to the JSONata library.
package com.belvotro;

import com.dashjoin.jsonata.Functions;
import com.dashjoin.jsonata.Jsonata;
import com.dashjoin.jsonata.json.Json;

import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Runs a script whose optional first line {@code %output <mime>[; name=value]...} names the
 * output MIME type, and whose rest is a JSONata expression evaluated against the input.
 */
public class BelvoTroEngine {

    private static final String OUTPUT_DIRECTIVE = "%output";

    private volatile boolean closed;

    public TransformResult transform(TransformRequest request) {
        if (closed) {
            throw new IllegalStateException("BelvoTroEngine is closed");
        }
        String expression = request.script();
        String outputMime = "application/json";
        if (expression.startsWith(OUTPUT_DIRECTIVE)) {
            int newline = expression.indexOf('\n');
            int end = newline < 0 ? expression.length() : newline;
            outputMime = expression.substring(OUTPUT_DIRECTIVE.length(), end).trim();
            expression = expression.substring(end);
        }
        if (request.outputMime() != null) {
            outputMime = request.outputMime();
        }

        BelvoTroDocument input = request.input();
        String text = new String(input.bytes(), charset(input.properties()));
        boolean jsonInput = input.mimeType() == null || input.mimeType().contains("json");
        Object result = Jsonata.jsonata(expression).evaluate(jsonInput ? Json.parseJson(text) : text);

        String[] parts = outputMime.split(";");
        Map<String, String> properties = new LinkedHashMap<>();
        for (int i = 1; i < parts.length; i++) {
            String[] pair = parts[i].split("=", 2);
            properties.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
        }
        String type = parts[0].trim();
        String written;
        if (!type.contains("json") && result instanceof String string) {
            written = string;
        } else {
            // Written inside a one-element list, then unwrapped, so that a string comes out quoted
            // and an undefined result as null.
            String list = Functions.string(Arrays.asList(result), false);
            written = list.substring(1, list.length() - 1);
        }
        return new TransformResult(new BelvoTroDocument(written.getBytes(charset(properties)), type, properties));
    }

    public void close() {
        closed = true;
    }

    private static Charset charset(Map<String, String> properties) {
        return Charset.forName(properties.getOrDefault("charset", "UTF-8"));
    }
}
