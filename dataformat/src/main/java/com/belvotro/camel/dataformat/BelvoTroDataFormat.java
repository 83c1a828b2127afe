/*
 * Camel data format that runs each message body through a lazily created BelvoTroEngine, using a
 * script spec that BelvoTroCamelSupport resolves from the CamelContext and either the inline
 * script or the script resource. Marshal writes the output document's bytes to the stream, while
 * unmarshal returns the body built by BelvoTroCamelSupport.toOutputBody. Both paths copy the
 * output mime type and properties into message headers. The engine, and the resolved spec when
 * caching is on, are created once under double-checked locking on volatile fields. setCamelContext
 * must be called before the first transform, or spec resolution throws IllegalStateException.
 */
package com.belvotro.camel.dataformat;

import com.belvotro.BelvoTroDocument;
import com.belvotro.BelvoTroEngine;
import com.belvotro.camel.support.BelvoTroCamelSupport;

import java.io.InputStream;
import java.io.OutputStream;

import org.apache.camel.CamelContext;
import org.apache.camel.CamelContextAware;
import org.apache.camel.Exchange;
import org.apache.camel.Message;
import org.apache.camel.spi.DataFormat;
import org.apache.camel.support.service.ServiceSupport;

public class BelvoTroDataFormat extends ServiceSupport implements DataFormat, CamelContextAware {
    private CamelContext camelContext;

    private String script;

    private String scriptResource;

    private String inputMime;

    private String outputMime;

    /**
     * When true the spec is resolved once and reused for every exchange; when false it is resolved
     * again on each transform.
     */
    private boolean cacheScript = true;

    /**
     * Volatile so the unsynchronized fast-path read in resolveExecutionSpec sees a fully published
     * value.
     */
    private volatile BelvoTroCamelSupport.ResolvedExecutionSpec cachedExecutionSpec;

    private volatile BelvoTroEngine engine;

    @Override
    public void marshal(Exchange exchange, Object graph, OutputStream stream) throws Exception {
        BelvoTroDocument output = transform(exchange, graph);
        applyOutputHeaders(exchange.getMessage(), output);
        stream.write(output.bytes());
    }

    @Override
    public Object unmarshal(Exchange exchange, InputStream stream) throws Exception {
        // The cast to Object selects the other overload, so streams and other bodies share one
        // transform path.
        return unmarshal(exchange, (Object) stream);
    }

    @Override
    public Object unmarshal(Exchange exchange, Object body) throws Exception {
        BelvoTroDocument output = transform(exchange, body);
        applyOutputHeaders(exchange.getMessage(), output);
        return BelvoTroCamelSupport.toOutputBody(output);
    }

    @Override
    public CamelContext getCamelContext() {
        return camelContext;
    }

    @Override
    public void setCamelContext(CamelContext camelContext) {
        this.camelContext = camelContext;
    }

    public String getScript() {
        return script;
    }

    public void setScript(String script) {
        this.script = script;
    }

    public String getScriptResource() {
        return scriptResource;
    }

    public void setScriptResource(String scriptResource) {
        this.scriptResource = scriptResource;
    }

    public String getInputMime() {
        return inputMime;
    }

    public void setInputMime(String inputMime) {
        this.inputMime = inputMime;
    }

    public String getOutputMime() {
        return outputMime;
    }

    public void setOutputMime(String outputMime) {
        this.outputMime = outputMime;
    }

    public boolean isCacheScript() {
        return cacheScript;
    }

    public void setCacheScript(boolean cacheScript) {
        this.cacheScript = cacheScript;
    }

    @Override
    protected void doStop() throws Exception {
        // Copied to a local so the volatile field is read once before close.
        BelvoTroEngine existing = engine;
        if (existing != null) {
            existing.close();
            // Clearing the field lets engine() build a fresh engine if the service is started
            // again.
            engine = null;
        }
        super.doStop();
    }

    private BelvoTroDocument transform(Exchange exchange, Object body) throws Exception {
        return engine().transform(
                BelvoTroCamelSupport.buildRequest(exchange, body, resolveExecutionSpec(), inputMime, outputMime)).output();
    }

    private BelvoTroEngine engine() {
        BelvoTroEngine existing = engine;
        if (existing != null) {
            return existing;
        }
        synchronized (this) {
            // Rechecked under the lock so two threads that both saw null create only one engine.
            if (engine != null) {
                return engine;
            }
            engine = new BelvoTroEngine();
            return engine;
        }
    }

    private BelvoTroCamelSupport.ResolvedExecutionSpec resolveExecutionSpec() {
        if (!cacheScript) {
            return BelvoTroCamelSupport.resolveExecutionSpec(requireCamelContext(), script, scriptResource);
        }
        BelvoTroCamelSupport.ResolvedExecutionSpec cached = cachedExecutionSpec;
        if (cached != null) {
            return cached;
        }
        synchronized (this) {
            // Rechecked under the lock so concurrent first calls resolve the spec only once.
            if (cachedExecutionSpec == null) {
                cachedExecutionSpec = BelvoTroCamelSupport.resolveExecutionSpec(
                        requireCamelContext(), script, scriptResource);
            }
            return cachedExecutionSpec;
        }
    }

    private CamelContext requireCamelContext() {
        if (camelContext == null) {
            throw new IllegalStateException("CamelContext has not been set on BelvoTroDataFormat");
        }
        return camelContext;
    }

    private static void applyOutputHeaders(Message message, BelvoTroDocument output) {
        // Drops property headers left by an earlier transform. For example, a header
        // belvotro.output.property.charset from a previous step disappears when this output has no
        // charset property.
        message.getHeaders().keySet().removeIf(key -> key.startsWith("belvotro.output.property."));
        // Content-Type carries the mime type with the output properties appended by
        // appendMimeProperties.
        message.setHeader(Exchange.CONTENT_TYPE,
                BelvoTroCamelSupport.appendMimeProperties(output.mimeType(), output.properties()));
        // The bare mime type is also kept in its own header, without the appended properties.
        message.setHeader("belvotro.output.mime", output.mimeType());
        output.properties().forEach((key, value) ->
                message.setHeader("belvotro.output.property." + key, value));
    }
}
