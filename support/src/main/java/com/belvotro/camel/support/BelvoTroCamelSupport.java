package com.belvotro.camel.support;

import com.belvotro.BelvoTroDocument;
import com.belvotro.TransformRequest;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.camel.CamelContext;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.support.ResourceHelper;
import org.apache.camel.util.ObjectHelper;

/**
 * What the component, the data format and the language share, so that all three read scripts,
 * build requests and hand back output the same way.
 */
public final class BelvoTroCamelSupport {

    private static final String RESOURCE_PREFIX = "resource:";

    private BelvoTroCamelSupport() {
    }

    /**
     * The script text once resolved, kept as a value so callers can cache it between exchanges.
     */
    public record ResolvedExecutionSpec(String script) {
    }

    /**
     * Exactly one source is allowed, so that a script is never picked silently over another.
     */
    public static void validateScriptConfiguration(String script, String scriptResource) {
        // This is true when both are unset or both are set. Camel counts an empty string as unset,
        // the same as null.
        if (ObjectHelper.isEmpty(script) == ObjectHelper.isEmpty(scriptResource)) {
            throw new IllegalArgumentException("Exactly one of script or scriptResource must be set");
        }
    }

    /**
     * Loads a resource through Camel, so classpath:, file: and the other schemes Camel knows
     * work; the language hands resources on with a leading resource:, which is dropped here.
     */
    public static ResolvedExecutionSpec resolveExecutionSpec(CamelContext camelContext, String script, String scriptResource) {
        validateScriptConfiguration(script, scriptResource);
        if (ObjectHelper.isNotEmpty(script)) {
            return new ResolvedExecutionSpec(script);
        }
        // "resource:classpath:order.dm" becomes "classpath:order.dm".
        String location = scriptResource.startsWith(RESOURCE_PREFIX)
                ? scriptResource.substring(RESOURCE_PREFIX.length()) : scriptResource;
        // A missing resource throws FileNotFoundException, which is an IOException, so it also
        // ends up as UncheckedIOException. The script is always decoded as UTF-8.
        try (InputStream stream = ResourceHelper.resolveMandatoryResourceAsInputStream(camelContext, location)) {
            return new ResolvedExecutionSpec(new String(stream.readAllBytes(), StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot load BelvoTro script " + scriptResource, e);
        }
    }

    /**
     * The input MIME type is the override when given, else the message's Content-Type, so the
     * engine reads the body as its sender described it.
     */
    public static TransformRequest buildRequest(Exchange exchange, Object body, ResolvedExecutionSpec executionSpec,
            String inputMime, String outputMime) throws Exception {
        // mandatoryConvertTo throws instead of returning null when the body cannot become bytes.
        byte[] bytes = exchange.getContext().getTypeConverter().mandatoryConvertTo(byte[].class, exchange, body);
        // The inputMime override wins even when a Content-Type header is present.
        String mime = inputMime != null ? inputMime : exchange.getMessage().getHeader(Exchange.CONTENT_TYPE, String.class);
        Map<String, String> properties = new LinkedHashMap<>();
        String type = null;
        if (mime != null) {
            // "text/plain; charset=ISO-8859-1" gives the type text/plain and the properties
            // {charset=ISO-8859-1}, and a parameter without '=' maps to "". With no MIME at all,
            // the type stays null and the properties stay empty.
            String[] parts = mime.split(";");
            type = parts[0].trim();
            for (int i = 1; i < parts.length; i++) {
                String[] pair = parts[i].split("=", 2);
                properties.put(pair[0].trim(), pair.length > 1 ? pair[1].trim() : "");
            }
        }
        return new TransformRequest(executionSpec.script(), new BelvoTroDocument(bytes, type, properties), outputMime);
    }

    public static void applyOutput(Exchange exchange, BelvoTroDocument output) {
        Message message = exchange.getMessage();
        message.setBody(toOutputBody(output));
        // The Content-Type names the charset the body was encoded in.
        message.setHeader(Exchange.CONTENT_TYPE, appendMimeProperties(output.mimeType(), output.properties()));
    }

    /**
     * Text types become a String in their charset, so routes can read them directly; anything
     * else stays bytes.
     */
    public static Object toOutputBody(BelvoTroDocument output) {
        String type = output.mimeType() == null ? "" : output.mimeType();
        // Checking for "json" also matches types that end in +json. Text bodies without a charset
        // are decoded as UTF-8.
        if (type.startsWith("text/") || type.contains("json") || type.contains("xml")) {
            return new String(output.bytes(), Charset.forName(output.properties().getOrDefault("charset", "UTF-8")));
        }
        return output.bytes();
    }

    public static String appendMimeProperties(String mimeType, Map<String, String> properties) {
        // "application/json" with {charset=UTF-8} gives "application/json; charset=UTF-8", with
        // the parameters in map order.
        StringBuilder value = new StringBuilder(mimeType);
        properties.forEach((key, property) -> value.append("; ").append(key).append('=').append(property));
        return value.toString();
    }
}
