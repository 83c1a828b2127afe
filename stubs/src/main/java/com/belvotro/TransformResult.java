// Stand-in for the BelvoTro engine's result type: the engine is the maker's own product and can't be had here.
package com.belvotro;

/**
 * What a transform produced.
 */
public record TransformResult(BelvoTroDocument output) {
}
