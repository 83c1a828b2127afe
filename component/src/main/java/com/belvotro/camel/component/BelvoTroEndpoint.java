/*
 * Configures one producer-only belvotro: endpoint from its URI: the path becomes the name, and the
 * query options supply the script source, MIME overrides and caching flag. The component sets
 * these options, then calls validateConfiguration before handing the endpoint out. Each exchange
 * asks resolveExecutionSpec for the script, which the support class loads. With caching on, the
 * first loaded spec is kept and reused by every later exchange. Producers reach the shared engine
 * through getBelvoTroComponent.
 */
package com.belvotro.camel.component;

import com.belvotro.camel.support.BelvoTroCamelSupport;

import org.apache.camel.Category;
import org.apache.camel.Consumer;
import org.apache.camel.Processor;
import org.apache.camel.Producer;
import org.apache.camel.spi.Metadata;
import org.apache.camel.spi.UriEndpoint;
import org.apache.camel.spi.UriParam;
import org.apache.camel.spi.UriPath;
import org.apache.camel.support.DefaultEndpoint;

/**
 * BelvoTro Camel endpoint.
 *
 * URI format: belvotro:{name}?script=... or ?scriptResource=classpath:script.dm
 */
@UriEndpoint(
        firstVersion = "1.21.0",
        scheme = "belvotro",
        title = "BelvoTro",
        syntax = "belvotro:name",
        producerOnly = true,
        category = Category.TRANSFORMATION
)
public class BelvoTroEndpoint extends DefaultEndpoint {

    @UriPath(description = "Logical endpoint name")
    @Metadata(required = true)
    private String name;

    @UriParam(label = "producer", description = "Inline BelvoTro script text")
    private String script;

    @UriParam(label = "producer", description = "Script resource location. Supports classpath: and file: prefixes")
    private String scriptResource;

    @UriParam(label = "producer", description = "Force the input MIME type instead of inferring it from the message")
    private String inputMime;

    @UriParam(label = "producer", description = "Override the script output MIME directive before execution")
    private String outputMime;

    @UriParam(label = "producer", defaultValue = "true", description = "Cache the resolved script text between exchanges")
    private boolean cacheScript = true;

    /**
     * Set at most once while cacheScript is true, then reused for the endpoint's life. Changing
     * script or scriptResource afterwards does not clear it. It is volatile so the unlocked fast
     * path in resolveExecutionSpec sees a fully published value.
     */
    private volatile BelvoTroCamelSupport.ResolvedExecutionSpec cachedExecutionSpec;

    public BelvoTroEndpoint(String endpointUri, BelvoTroComponent component) {
        super(endpointUri, component);
    }

    @Override
    public Producer createProducer() {
        return new BelvoTroProducer(this);
    }

    @Override
    public Consumer createConsumer(Processor processor) {
        throw new UnsupportedOperationException("BelvoTro Camel endpoint is producer-only");
    }

    /**
     * Runs from BelvoTroComponent.createEndpoint after setProperties, so it checks the script and
     * scriptResource values taken from the URI.
     */
    public void validateConfiguration() {
        BelvoTroCamelSupport.validateScriptConfiguration(script, scriptResource);
    }

    /**
     * With cacheScript false, every call loads the spec again, so each exchange re-reads the
     * script.
     */
    public BelvoTroCamelSupport.ResolvedExecutionSpec resolveExecutionSpec() {
        if (!cacheScript) {
            return loadExecutionSpec();
        }
        BelvoTroCamelSupport.ResolvedExecutionSpec cached = cachedExecutionSpec;
        if (cached != null) {
            return cached;
        }
        // Checked again under the lock so that exchanges arriving together on first use load the
        // spec only once.
        synchronized (this) {
            if (cachedExecutionSpec == null) {
                cachedExecutionSpec = loadExecutionSpec();
            }
            return cachedExecutionSpec;
        }
    }

    /**
     * The cast holds because the constructor only accepts a BelvoTroComponent as the owning
     * component.
     */
    public BelvoTroComponent getBelvoTroComponent() {
        return (BelvoTroComponent) getComponent();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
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

    /**
     * Passes the Camel context and both script settings unchanged, so the support class decides
     * how an inline script and a resource are resolved.
     */
    private BelvoTroCamelSupport.ResolvedExecutionSpec loadExecutionSpec() {
        return BelvoTroCamelSupport.resolveExecutionSpec(getCamelContext(), script, scriptResource);
    }
}
