// Stand-in for the BelvoTro engine's document type: the engine is the maker's own product and can't be had here.
package com.belvotro;

import java.util.Map;

/**
 * A document the engine reads or writes: its bytes, its MIME type without parameters, and those
 * parameters (such as charset) as properties.
 */
public record BelvoTroDocument(byte[] bytes, String mimeType, Map<String, String> properties) {
}
