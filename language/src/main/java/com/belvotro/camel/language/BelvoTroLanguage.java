/*
 * Implements a Camel language that runs a BelvoTro transform over the current message body and
 * hands back the output in whatever type the caller asks for. Creating an expression resolves the
 * text once into an execution spec, treated as a resource location or as inline source. Each
 * evaluation then builds a request from the exchange and runs it on one engine shared across the
 * JVM. A predicate wraps the same expression and converts its result to Boolean.
 */
package com.belvotro.camel.language;

import com.belvotro.BelvoTroDocument;
import com.belvotro.BelvoTroEngine;
import com.belvotro.TransformRequest;
import com.belvotro.camel.support.BelvoTroCamelSupport;
import com.belvotro.camel.support.BelvoTroCamelSupport.ResolvedExecutionSpec;

import org.apache.camel.Exchange;
import org.apache.camel.Expression;
import org.apache.camel.Predicate;
import org.apache.camel.support.LanguageSupport;

public class BelvoTroLanguage extends LanguageSupport {

    /**
     * Static, so every language instance and every expression it creates share one engine; the
     * holder registers a shutdown hook that closes it.
     */
    private static final SharedEngineHolder ENGINE_HOLDER = new SharedEngineHolder();

    @Override
    public Predicate createPredicate(String expression) {
        Expression delegate = createExpression(expression);
        return exchange -> {
            try {
                Object result = delegate.evaluate(exchange, Object.class);
                // Mandatory conversion fails rather than yielding null, so a result with no
                // Boolean form surfaces as the wrapped IllegalStateException.
                return exchange.getContext().getTypeConverter().mandatoryConvertTo(Boolean.class, exchange, result);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to convert BelvoTro language predicate result to boolean", e);
            }
        };
    }

    @Override
    public Expression createExpression(String expression) {
        return new BelvoTroExpression(resolveExecutionSpec(expression));
    }

    private ResolvedExecutionSpec resolveExecutionSpec(String expression) {
        // Blank text is rejected while the expression is created, before any spec resolution is
        // attempted.
        if (expression == null || expression.isBlank()) {
            throw new IllegalArgumentException("BelvoTro language expression must not be blank");
        }
        // A resource location is passed as the third argument and inline source as the second; the
        // unused slot is null.
        if (isResourceExpression(expression)) {
            return BelvoTroCamelSupport.resolveExecutionSpec(getCamelContext(), null, expression);
        }
        return BelvoTroCamelSupport.resolveExecutionSpec(getCamelContext(), expression, null);
    }

    private boolean isResourceExpression(String expression) {
        return isStaticResource(expression)
            || isDynamicResource(expression)
            || expression.startsWith("file:")
            || expression.startsWith("classpath:")
            || expression.startsWith("resource:");
    }

    private static final class BelvoTroExpression implements Expression {

        private final ResolvedExecutionSpec executionSpec;

        private BelvoTroExpression(ResolvedExecutionSpec executionSpec) {
            this.executionSpec = executionSpec;
        }

        @Override
        public <T> T evaluate(Exchange exchange, Class<T> type) {
            // The spec is fixed when the expression is created, but each call builds a fresh
            // request from the exchange's current message body.
            BelvoTroDocument output = ENGINE_HOLDER.engine()
                .transform(uncheckedBuildRequest(exchange, executionSpec))
                .output();
            // A null or Object target returns the converted output body, so callers asking for
            // nothing specific never get the raw BelvoTroDocument.
            if (type == null || type == Object.class) {
                return (T) BelvoTroCamelSupport.toOutputBody(output);
            }
            // Asking for BelvoTroDocument returns the engine output unchanged, skipping body
            // conversion.
            if (BelvoTroDocument.class.equals(type)) {
                return type.cast(output);
            }

            Object value = BelvoTroCamelSupport.toOutputBody(output);
            // If the converted body already matches the type, it is cast directly without using
            // Camel's type converter.
            if (type.isInstance(value)) {
                return type.cast(value);
            }
            return convert(exchange, value, type);
        }

        private static TransformRequest uncheckedBuildRequest(Exchange exchange, ResolvedExecutionSpec executionSpec) {
            try {
                return BelvoTroCamelSupport.buildRequest(exchange, exchange.getMessage().getBody(), executionSpec, null, null);
            } catch (RuntimeException e) {
                // Unchecked exceptions pass through unchanged; only checked exceptions get
                // wrapped.
                throw e;
            } catch (Exception e) {
                throw new IllegalStateException("Failed to evaluate BelvoTro language expression", e);
            }
        }

        private static <T> T convert(Exchange exchange, Object value, Class<T> type) {
            try {
                return exchange.getContext().getTypeConverter().mandatoryConvertTo(type, exchange, value);
            } catch (Exception e) {
                throw new IllegalStateException("Failed to convert BelvoTro language result to " + type.getName(), e);
            }
        }
    }

    private static final class SharedEngineHolder {
        private final BelvoTroEngine engine = new BelvoTroEngine();

        private SharedEngineHolder() {
            // The hook closes the shared engine when the JVM exits; a RuntimeException during
            // close is swallowed so shutdown continues.
            Runtime.getRuntime().addShutdownHook(new Thread(() -> {
                try {
                    engine.close();
                } catch (RuntimeException ignored) {
                    // best effort shutdown
                }
            }, "belvotro-camel-language-shutdown"));
        }

        private BelvoTroEngine engine() {
            return engine;
        }
    }
}
