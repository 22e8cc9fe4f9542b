package io.asyncapi.generator.codegen;

import java.util.Map;

/**
 * Simple local $ref resolver for AsyncAPI documents.
 * Supports only local refs of the form "#/path/to/object".
 *
 */
public class RefResolver {
    private final Map<String, Object> root;

    public RefResolver(Map<String, Object> root) {
        this.root = root;
    }

    /**
     * Resolves a local $ref like "#/components/schemas/Pet".
     * @param ref the reference string
     * @return the target Map or throws exception if not found
     */
    public Map<String, Object> resolve(String ref) {
        if (ref == null || !ref.startsWith("#/")) {
            throw new IllegalArgumentException("Only local $ref supported (must start with '#/'): " + ref);
        }
        // Split reference path into segments
        String[] segments = ref.substring(2).split("/");
        Object current = root;
        for (String segment : segments) {
            if (!(current instanceof Map)) {
                throw new IllegalStateException("Cannot resolve $ref '" + ref + "' at segment '" + segment + "': not an object");
            }
            // Map.get returns null for a missing key and for a key mapped to null, so both cases
            // fail here as "not found".
            current = ((Map<?, ?>) current).get(segment);
            if (current == null) {
                throw new IllegalStateException("Cannot resolve $ref '" + ref + "': segment '" + segment + "' not found");
            }
        }
        // A path that ends on a list or scalar is rejected even though every segment existed.
        if (!(current instanceof Map)) {
            throw new IllegalStateException("$ref '" + ref + "' must point to an object, got: " + current.getClass().getSimpleName());
        }
        return (Map<String, Object>) current;
    }

    /**
     * Resolves a map if it's a $ref, otherwise returns the map itself.
     * @param obj the map to check for $ref
     * @return the resolved map or the original map
     */
    public Map<String, Object> resolveIfRef(Map<String, Object> obj) {
        // Only a String "$ref" is expected; any other value type makes this cast throw
        // ClassCastException.
        String ref = (String) obj.get("$ref");
        return ref != null ? resolve(ref) : obj;
    }

    /**
     * Extracts the name from a $ref string (last segment).
     * @param ref the reference string
     * @return the name extracted from the ref
     */
    public static String nameFromRef(String ref) {
        if (ref == null) return "Unknown";
        // A ref ending in '/' loses its trailing empty segment to split, so "#/a/b/" yields "b".
        String[] parts = ref.split("/");
        return parts[parts.length - 1];
    }

    /**
     * Casts an Object to a Map<String, Object>.
     * @param obj the object to cast
     * @return the cast Map
     */
    @SuppressWarnings("unchecked")
    public static Map<String, Object> asMap(Object obj) {
        // The cast is unchecked, so a wrong key type surfaces only when entries are read.
        return (Map<String, Object>) obj;
    }
}
