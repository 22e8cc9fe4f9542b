package io.asyncapi.generator.codegen;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Stateless utilities for converting AsyncAPI identifiers to valid Java names.
 *
 * <p>All methods are static and the class cannot be instantiated.
 *
 * <p>Naming conventions follow Java language conventions:
 * <ul>
 *   <li><strong>Classes</strong> – {@code UpperCamelCase}</li>
 *   <li><strong>Methods, fields</strong> – {@code lowerCamelCase}</li>
 *   <li><strong>Constants</strong> – {@code UPPER_SNAKE_CASE}</li>
 * </ul>
 */
public final class NameUtils {

    private NameUtils() {}

    /**
     * Converts any string to {@code UpperCamelCase} suitable for a Java class name.
     *
     * <p>Splitting is done on the characters {@code _}, {@code -}, {@code /}, {@code .},
     * and space.
     *
     * <p>Examples:
     * <pre>
     *   "order.placed"        → "OrderPlaced"
     *   "shipping-notified"   → "ShippingNotified"
     *   "Order Placed"        → "OrderPlaced"
     *   "orderId"             → "OrderId"
     * </pre>
     *
     * @param name the raw identifier from the AsyncAPI document
     * @return the UpperCamelCase equivalent
     */
    public static String toClassName(String name) {
        // Empty pieces from leading, trailing or repeated separators are dropped, and only each
        // piece's first letter is raised, so "a..b" gives "AB" and "orderId" keeps its inner
        // capital. A name made only of separators gives "".
        return Arrays.stream(name.split("[_\\-/. ]"))
                .filter(s -> !s.isEmpty())
                .map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1))
                .collect(Collectors.joining());
    }

    /**
     * Converts any string to {@code lowerCamelCase} suitable for a Java method or field name.
     *
     * @param name the raw identifier
     * @return the lowerCamelCase equivalent
     */
    public static String toLowerCamel(String name) {
        if (name == null || name.isEmpty()) return name;
        String cls = toClassName(name);
        // The name must hold a character other than a separator; otherwise the class name is empty
        // and charAt(0) throws StringIndexOutOfBoundsException.
        return Character.toLowerCase(cls.charAt(0)) + cls.substring(1);
    }

    /**
     * Converts an AsyncAPI channel address to a {@code UPPER_SNAKE_CASE} constant name.
     *
     * <p>Non-alphanumeric characters are replaced with underscores and all letters are
     * uppercased.
     *
     * <p>Examples:
     * <pre>
     *   "orders"            → "ORDERS"
     *   "orders.placed"     → "ORDERS_PLACED"
     *   "user.signed-up"    → "USER_SIGNED_UP"
     * </pre>
     *
     * @param address the Kafka topic / channel address
     * @return the {@code UPPER_SNAKE_CASE} constant name
     */
    public static String toConstantName(String address) {
        // Each non-alphanumeric character becomes one underscore, so "orders.placed" and
        // "orders-placed" both give "ORDERS_PLACED".
        return address.replaceAll("[^a-zA-Z0-9]", "_").toUpperCase();
    }

    /**
     * Determines the Java type for a JSON Schema property node.
     *
     * <p>Mapping table:
     * <table>
     *   <tr><th>JSON Type</th><th>format</th><th>Java type</th></tr>
     *   <tr><td>string</td><td>date-time</td><td>{@code java.time.OffsetDateTime}</td></tr>
     *   <tr><td>string</td><td>date</td><td>{@code java.time.LocalDate}</td></tr>
     *   <tr><td>string</td><td>uuid</td><td>{@code java.util.UUID}</td></tr>
     *   <tr><td>string</td><td>byte</td><td>{@code byte[]}</td></tr>
     *   <tr><td>string</td><td>*</td><td>{@code String}</td></tr>
     *   <tr><td>integer</td><td>long</td><td>{@code Long}</td></tr>
     *   <tr><td>integer</td><td>*</td><td>{@code Integer}</td></tr>
     *   <tr><td>number</td><td>float</td><td>{@code Float}</td></tr>
     *   <tr><td>number</td><td>*</td><td>{@code java.math.BigDecimal}</td></tr>
     *   <tr><td>boolean</td><td></td><td>{@code Boolean}</td></tr>
     *   <tr><td>array</td><td></td><td>{@code java.util.List<Item>}</td></tr>
     *   <tr><td>object</td><td></td><td>{@code Object} (use {@code $ref} for named types)</td></tr>
     * </table>
     *
     * @param schema a schema map; {@code null} yields {@code Object}, a {@code $ref} yields the referenced name
     * @return the Java type as a string; never {@code null}
     */
    @SuppressWarnings("unchecked")
    public static String toJavaType(Map<String, Object> schema) {
        if (schema == null) return "Object";

        // $ref — named type
        String ref = (String) schema.get("$ref");
        // A $ref takes precedence over any type or format given beside it.
        if (ref != null) {
            return RefResolver.nameFromRef(ref);
        }

        String type   = schemaType(schema);
        // A missing format becomes "" so the inner switch meets a non-null string and falls to its
        // default.
        String format = (String) schema.getOrDefault("format", "");

        return switch (type) {
            case "string" -> switch (format) {
                case "date-time" -> "java.time.OffsetDateTime";
                case "date"      -> "java.time.LocalDate";
                case "uuid"      -> "java.util.UUID";
                case "byte"      -> "byte[]";
                default          -> "String";
            };
            // Only the format "long" gives Long; any other format gives Integer.
            case "integer" -> "long".equals(format) ? "Long" : "Integer";
            case "number"  -> "float".equals(format) ? "Float" : "java.math.BigDecimal";
            case "boolean" -> "Boolean";
            case "array"   -> {
                Object items = schema.get("items");
                // Nested arrays recurse, so an array of integer arrays gives
                // java.util.List<java.util.List<Integer>>; items that are not a map give
                // List<Object>.
                if (items instanceof Map) {
                    String inner = toJavaType(RefResolver.asMap(items));
                    yield "java.util.List<" + inner + ">";
                }
                yield "java.util.List<Object>";
            }
            default -> "Object";
        };
    }

    /**
     * Returns a schema's {@code type}; of a list of types, such as {@code [string, "null"]} for a
     * nullable string, the first one that is not {@code null}.
     *
     * @param schema a schema map
     * @return the type name, {@code "object"} when none is given
     */
    public static String schemaType(Map<String, Object> schema) {
        Object type = schema.getOrDefault("type", "object");
        if (type instanceof List<?> types) {
            // Entries that are null or "null" are skipped, and others go through String.valueOf:
            // ["null", "string"] gives "string", and ["null"] gives "object".
            return types.stream().filter(t -> t != null && !"null".equals(t)).map(String::valueOf)
                    .findFirst().orElse("object");
        }
        // A type that is neither a string nor a list throws ClassCastException here.
        return (String) type;
    }

    /**
     * Returns a safe Java field name for a property key.
     *
     * <p>Appends {@code _} if the key is one of a few Java reserved words; otherwise
     * converts it to lowerCamelCase.
     *
     * @param name the raw property key from the JSON schema
     * @return a Java field name
     */
    public static String safeFieldName(String name) {
        // Check against common Java reserved words
        return switch (name) {
            // The result differs from the key, so CodeGenerator puts @JsonProperty on the field to
            // keep the JSON name: "class" becomes field class_.
            case "class", "interface", "enum", "default", "return", "new",
                 "import", "package", "static", "final" -> name + "_";
            // "order_id" becomes "orderId".
            default -> toLowerCamel(name);
        };
    }
}
