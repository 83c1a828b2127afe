// Stand-in for the BelvoTro engine's request type: the engine is the maker's own product and can't be had here.
package com.belvotro;

/**
 * One run of a script over an input; a non-null outputMime replaces the script's output
 * directive, and null leaves the choice to the script.
 */
public record TransformRequest(String script, BelvoTroDocument input, String outputMime) {
}
