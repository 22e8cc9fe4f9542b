/*
 * Checks, by example, how NameUtils turns spec names into Java class, field, method and constant
 * names, and how it maps JSON-schema maps to Java type names.
 */
package io.asyncapi.generator.codegen;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class NameUtilsTest {

    @Test
    void namesAndTypes() {
        // Both '.' and '-' split words, and each word starts with a capital.
        assertEquals("OrderPlaced", NameUtils.toClassName("order.placed"));
        assertEquals("ShippingNotified", NameUtils.toClassName("shipping-notified"));
        // Inner capitals keep their word boundaries.
        assertEquals("OrderPlaced", NameUtils.toClassName("OrderPlaced"));
        assertEquals("firstName", NameUtils.safeFieldName("firstName"));
        // '_' and '/' split words too, and only the first word stays lower case.
        assertEquals("onOrderPlaced", NameUtils.toLowerCamel("on_order/placed"));
        assertEquals("USER_SIGNED_UP", NameUtils.toConstantName("user.signed-up"));
        // A Java keyword gets a trailing underscore.
        assertEquals("class_", NameUtils.safeFieldName("class"));
        assertEquals("orderId", NameUtils.safeFieldName("order_id"));

        // Both a null schema and an empty schema map to Object.
        assertEquals("Object", NameUtils.toJavaType(null));
        assertEquals("Object", NameUtils.toJavaType(Map.of()));
        assertEquals("java.time.OffsetDateTime", NameUtils.toJavaType(Map.of("type", "string", "format", "date-time")));
        // The format matters only for some values: date-time gives OffsetDateTime, while email
        // stays String.
        assertEquals("String", NameUtils.toJavaType(Map.of("type", "string", "format", "email")));
        assertEquals("Long", NameUtils.toJavaType(Map.of("type", "integer", "format", "long")));
        assertEquals("java.math.BigDecimal", NameUtils.toJavaType(Map.of("type", "number")));
        // An items $ref gives its last path segment as the element type, and missing items give
        // List<Object>.
        assertEquals("java.util.List<Item>", NameUtils.toJavaType(
                Map.of("type", "array", "items", Map.of("$ref", "#/components/schemas/Item"))));
        assertEquals("java.util.List<Object>", NameUtils.toJavaType(Map.of("type", "array")));
    }
}
