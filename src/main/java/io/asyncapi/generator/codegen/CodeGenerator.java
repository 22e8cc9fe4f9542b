package io.asyncapi.generator.codegen;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Generates Java source files from an in-memory AsyncAPI document (Map form).
 *
 * <p>The generated output uses Spring Kafka:
 * <ul>
 *   <li>one POJO per message in {@code components/messages} → {@code {outputDir}/<basePackage-path>/model/}</li>
 *   <li>one {@code @KafkaListener} Consumer class per receive operation →
 *       {@code {outputDir}/<basePackage-path>/api/}</li>
 *   <li>one {@code KafkaTemplate} Producer class per send operation →
 *       {@code {outputDir}/<basePackage-path>/api/}</li>
 *   <li>{@code KafkaTopics} constants class → {@code {outputDir}/<basePackage-path>/}</li>
 *   <li>{@code AsyncApiKafkaConfig} Spring configuration (optional) →
 *       {@code {outputDir}/<basePackage-path>/config/}</li>
 * </ul>
 */
public class CodeGenerator {

    private final Map<String, Object> doc;
    private final String              basePackage;
    private final File                outputDir;
    private final boolean             generateKafkaConfig;
    private final boolean             useLombok;
    private final RefResolver         refs;

    private int fileCount = 0;
    /** Whether any model was written, since an import of an empty model package does not compile. */
    private boolean hasModels = false;
    /** Consumer and producer class names already taken in this run. */
    private final Set<String> operationClassNames = new HashSet<>();

    /**
     * Constructs a new {@code CodeGenerator}.
     *
     * @param doc                 the parsed AsyncAPI document
     * @param basePackage         base Java package (e.g. {@code "com.example.orders"})
     * @param outputDir           root directory for output source files
     * @param generateKafkaConfig whether to generate a Kafka configuration class
     * @param useLombok           whether to use Lombok annotations in generated classes
     */
    public CodeGenerator(Map<String, Object> doc, String basePackage, File outputDir,
                         boolean generateKafkaConfig, boolean useLombok) {
        this.doc                 = doc;
        this.basePackage         = basePackage;
        this.outputDir           = outputDir;
        this.generateKafkaConfig = generateKafkaConfig;
        this.useLombok           = useLombok;
        this.refs                = new RefResolver(doc);
    }

    /**
     * Runs all generation steps.
     *
     * @return the number of files written
     * @throws IOException if any file cannot be written
     */
    public int generate() throws IOException {
        // 1 — POJOs for all components/messages (each is a message definition keyed by name)
        Map<String, Object> components = getMap(doc, "components");
        Map<String, Object> messages   = components != null
                ? getMap(components, "messages") : null;
        if (messages != null) {
            for (Map.Entry<String, Object> entry : messages.entrySet()) {
                generateModel(entry.getKey(), RefResolver.asMap(entry.getValue()));
            }
        }

        // 2 — Consumer / Producer for each operation
        Map<String, Object> operations = getMap(doc, "operations");
        if (operations != null) {
            for (Map.Entry<String, Object> entry : operations.entrySet()) {
                generateOperation(entry.getKey(), RefResolver.asMap(entry.getValue()));
            }
        }

        // 3 — KafkaTopics constants class
        generateTopics();

        // 4 — AsyncApiKafkaConfig (optional)
        if (generateKafkaConfig) {
            generateKafkaConfig();
        }

        return fileCount;
    }

    // -----------------------------------------------------------------------
    // Step 1 — POJO
    // -----------------------------------------------------------------------

    private void generateModel(String msgName, Map<String, Object> msgDef) throws IOException {
        Map<String, Object> payload = getMap(msgDef, "payload");
        if (payload == null) return;

        // Resolve $ref payloads
        if (payload.containsKey("$ref")) {
            payload = refs.resolve((String) payload.get("$ref"));
        }

        String type = NameUtils.schemaType(payload);
        if (!"object".equals(type)) return; // skip primitive/array messages

        Map<String, Object> properties = getMap(payload, "properties");

        String pkg       = basePackage + ".model";
        // msgName keys may contain dots (e.g. "order.placed") — sanitise them
        String className = NameUtils.toClassName(msgName);

        StringBuilder sb = new StringBuilder();
        sb.append("package ").append(pkg).append(";\n\n");

        if (useLombok) {
            sb.append("import lombok.Data;\n");
            sb.append("import lombok.Builder;\n");
            sb.append("import lombok.NoArgsConstructor;\n");
            sb.append("import lombok.AllArgsConstructor;\n");
        }
        sb.append("import com.fasterxml.jackson.annotation.JsonProperty;\n");
        sb.append("\n");

        String title = (String) msgDef.get("title");
        String desc  = (String) msgDef.get("description");
        if (title != null || desc != null) {
            sb.append("/**\n");
            if (title != null) sb.append(" * ").append(escapeJavadoc(title)).append("\n");
            if (desc  != null) sb.append(" * <p>").append(escapeJavadoc(desc)).append("\n");
            sb.append(" * <p>Generated by AsyncAPI Generator &mdash; do not edit.\n");
            sb.append(" */\n");
        } else {
            sb.append("/** Generated by AsyncAPI Generator &mdash; do not edit. */\n");
        }

        if (useLombok) {
            sb.append("@Data\n@Builder\n@NoArgsConstructor\n@AllArgsConstructor\n");
        }
        sb.append("public class ").append(className).append(" {\n\n");

        if (properties != null) {
            for (Map.Entry<String, Object> prop : properties.entrySet()) {
                String propName   = prop.getKey();
                Map<String, Object> propSchema = RefResolver.asMap(prop.getValue());
                String javaType   = NameUtils.toJavaType(propSchema);
                String fieldName  = NameUtils.safeFieldName(propName);

                String propDesc = (String) propSchema.get("description");
                if (propDesc != null) {
                    sb.append("    /** ").append(escapeJavadoc(propDesc)).append(" */\n");
                }
                if (!fieldName.equals(propName)) {
                    sb.append("    @JsonProperty(\"").append(propName).append("\")\n");
                }
                sb.append("    private ").append(javaType).append(" ").append(fieldName).append(";\n\n");
            }
        }

        // Manual getters/setters when not using Lombok
        if (!useLombok && properties != null) {
            for (Map.Entry<String, Object> prop : properties.entrySet()) {
                String propName  = prop.getKey();
                Map<String, Object> propSchema = RefResolver.asMap(prop.getValue());
                String javaType  = NameUtils.toJavaType(propSchema);
                String fieldName = NameUtils.safeFieldName(propName);
                String capName   = Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1);

                sb.append("    public ").append(javaType).append(" get").append(capName)
                  .append("() { return ").append(fieldName).append("; }\n");
                sb.append("    public void set").append(capName).append("(").append(javaType)
                  .append(" ").append(fieldName).append(") { this.").append(fieldName)
                  .append(" = ").append(fieldName).append("; }\n\n");
            }
        }

        sb.append("}\n");
        writeFile(pkg, className + ".java", sb.toString());
        hasModels = true;
    }

    // -----------------------------------------------------------------------
    // Step 2 — Consumer / Producer for operations
    // -----------------------------------------------------------------------

    private void generateOperation(String opId, Map<String, Object> opDef) throws IOException {
        String action = (String) opDef.get("action");
        if (action == null) return;

        Map<String, Object> channelRef = getMap(opDef, "channel");
        if (channelRef == null) return;

        String channelRefStr = (String) channelRef.get("$ref");
        if (channelRefStr == null) return;

        Map<String, Object> channel = refs.resolve(channelRefStr);
        String channelId            = RefResolver.nameFromRef(channelRefStr);
        String topicAddress         = (String) channel.get("address");
        // A channel without an address has no topic, and KafkaTopics has no constant for it.
        if (topicAddress == null) return;

        // Collect all messages listed in the channel
        List<MessageInfo> msgInfos = resolveChannelMessages(channel);

        switch (action) {
            case "receive" -> generateConsumer(opId, channelId, topicAddress, msgInfos);
            case "send"    -> generateProducer(opId, channelId, topicAddress, msgInfos);
            default -> { /* unknown action — skip */ }
        }
    }

    private record MessageInfo(String className, String refName) {}

    private List<MessageInfo> resolveChannelMessages(Map<String, Object> channel) {
        List<MessageInfo> result = new ArrayList<>();
        Map<String, Object> msgs = getMap(channel, "messages");
        if (msgs == null) return result;

        for (Map.Entry<String, Object> entry : msgs.entrySet()) {
            Map<String, Object> msgObj = RefResolver.asMap(entry.getValue());
            String ref = (String) msgObj.get("$ref");
            if (ref != null) {
                // Only a message in components/messages with an object payload has a model class;
                // any other payload is taken as its plain Java type.
                Map<String, Object> payload = getMap(refs.resolve(ref), "payload");
                if (payload != null) payload = refs.resolveIfRef(payload);
                String className = ref.startsWith("#/components/messages/") && payload != null
                        && "object".equals(NameUtils.schemaType(payload))
                        ? NameUtils.toClassName(RefResolver.nameFromRef(ref)) : NameUtils.toJavaType(payload);
                if (result.stream().noneMatch(m -> m.className().equals(className))) {
                    result.add(new MessageInfo(className, ref));
                }
            }
        }
        return result;
    }

    private void generateConsumer(String opId, String channelId, String topicAddress,
                                   List<MessageInfo> messages) throws IOException {
        String pkg       = basePackage + ".api";
        String className = operationClassName(channelId, opId, "Consumer");
        String modelPkg  = basePackage + ".model";
        String topicsClass = basePackage + ".KafkaTopics";

        StringBuilder sb = new StringBuilder();
        sb.append("package ").append(pkg).append(";\n\n");
        if (hasModels) sb.append("import ").append(modelPkg).append(".*;\n");
        sb.append("import ").append(topicsClass).append(";\n");
        sb.append("import org.springframework.kafka.annotation.KafkaHandler;\n");
        sb.append("import org.springframework.kafka.annotation.KafkaListener;\n");
        sb.append("import org.springframework.messaging.handler.annotation.Payload;\n");
        sb.append("import org.springframework.stereotype.Component;\n");
        sb.append("import org.slf4j.Logger;\n");
        sb.append("import org.slf4j.LoggerFactory;\n");
        sb.append("\n");
        sb.append("/**\n");
        sb.append(" * Kafka consumer for channel {@code ").append(channelId).append("} (topic: {@code ").append(topicAddress).append("}).\n");
        sb.append(" * Operation: {@code ").append(opId).append("}\n");
        sb.append(" * <p>Generated by AsyncAPI Generator &mdash; do not edit.\n");
        sb.append(" * Add your business logic by overriding or delegating from the generated method.\n");
        sb.append(" */\n");
        String constName = NameUtils.toConstantName(topicAddress);
        sb.append("@Component\n");
        // Several message types share one listener, which hands each record to the handler for its
        // type; listeners of their own would split the topic's partitions between them.
        if (messages.size() > 1) {
            sb.append("@KafkaListener(topics = KafkaTopics.").append(constName).append(", groupId = \"${spring.kafka.consumer.group-id}\")\n");
        }
        sb.append("public class ").append(className).append(" {\n\n");
        sb.append("    private static final Logger log = LoggerFactory.getLogger(").append(className).append(".class);\n\n");

        // One listener method per message type on this channel
        if (messages.isEmpty()) {
            // Fallback: raw String listener
            sb.append("    @KafkaListener(topics = KafkaTopics.").append(constName).append(", groupId = \"${spring.kafka.consumer.group-id}\")\n");
            sb.append("    public void ").append(NameUtils.toLowerCamel(opId)).append("(@Payload String message) {\n");
            sb.append("        log.info(\"Received message on ").append(topicAddress).append(": {}\", message);\n");
            sb.append("        // TODO: implement consumer logic\n");
            sb.append("    }\n");
        } else {
            for (MessageInfo msg : messages) {
                if (messages.size() > 1) {
                    sb.append("    @KafkaHandler\n");
                } else {
                    sb.append("    @KafkaListener(topics = KafkaTopics.").append(constName).append(", groupId = \"${spring.kafka.consumer.group-id}\")\n");
                }
                sb.append("    public void ").append(NameUtils.toLowerCamel(opId)).append("(@Payload ").append(msg.className()).append(" message) {\n");
                sb.append("        log.info(\"Received ").append(msg.className()).append(" on ").append(topicAddress).append(": {}\", message);\n");
                sb.append("        // TODO: implement consumer logic\n");
                sb.append("    }\n\n");
            }
        }

        sb.append("}\n");
        writeFile(pkg, className + ".java", sb.toString());
    }

    private void generateProducer(String opId, String channelId, String topicAddress,
                                   List<MessageInfo> messages) throws IOException {
        String pkg       = basePackage + ".api";
        String className = operationClassName(channelId, opId, "Producer");
        String modelPkg  = basePackage + ".model";
        String topicsClass = basePackage + ".KafkaTopics";

        StringBuilder sb = new StringBuilder();
        sb.append("package ").append(pkg).append(";\n\n");
        if (hasModels) sb.append("import ").append(modelPkg).append(".*;\n");
        sb.append("import ").append(topicsClass).append(";\n");
        sb.append("import org.springframework.kafka.core.KafkaTemplate;\n");
        sb.append("import org.springframework.stereotype.Component;\n");
        sb.append("import org.slf4j.Logger;\n");
        sb.append("import org.slf4j.LoggerFactory;\n");
        if (useLombok) {
            sb.append("import lombok.RequiredArgsConstructor;\n");
        }
        sb.append("\n");
        sb.append("/**\n");
        sb.append(" * Kafka producer for channel {@code ").append(channelId).append("} (topic: {@code ").append(topicAddress).append("}).\n");
        sb.append(" * Operation: {@code ").append(opId).append("}\n");
        sb.append(" * <p>Generated by AsyncAPI Generator &mdash; do not edit.\n");
        sb.append(" */\n");
        sb.append("@Component\n");
        if (useLombok) {
            sb.append("@RequiredArgsConstructor\n");
        }
        sb.append("public class ").append(className).append(" {\n\n");
        sb.append("    private static final Logger log = LoggerFactory.getLogger(").append(className).append(".class);\n\n");

        // KafkaTemplate field — use first message type or String
        String msgType = messages.isEmpty() ? "String" : messages.get(0).className();
        if (useLombok) {
            sb.append("    private final KafkaTemplate<String, ").append(msgType).append("> kafkaTemplate;\n\n");
        } else {
            sb.append("    private final KafkaTemplate<String, ").append(msgType).append("> kafkaTemplate;\n\n");
            sb.append("    public ").append(className).append("(KafkaTemplate<String, ").append(msgType).append("> kafkaTemplate) {\n");
            sb.append("        this.kafkaTemplate = kafkaTemplate;\n");
            sb.append("    }\n\n");
        }

        String constName = NameUtils.toConstantName(topicAddress);
        sb.append("    /**\n");
        sb.append("     * Sends {@code message} to topic {@code ").append(topicAddress).append("}.\n");
        sb.append("     *\n");
        sb.append("     * @param message the payload to send\n");
        sb.append("     */\n");
        sb.append("    public void send(").append(msgType).append(" message) {\n");
        sb.append("        log.info(\"Sending ").append(msgType).append(" to ").append(topicAddress).append(": {}\", message);\n");
        sb.append("        kafkaTemplate.send(KafkaTopics.").append(constName).append(", message);\n");
        sb.append("    }\n\n");
        sb.append("    /**\n");
        sb.append("     * Sends {@code message} to topic {@code ").append(topicAddress).append("} with an explicit partition key.\n");
        sb.append("     *\n");
        sb.append("     * @param key     partition key\n");
        sb.append("     * @param message the payload to send\n");
        sb.append("     */\n");
        sb.append("    public void send(String key, ").append(msgType).append(" message) {\n");
        sb.append("        log.info(\"Sending ").append(msgType).append(" to ").append(topicAddress).append(" (key={}): {}\", key, message);\n");
        sb.append("        kafkaTemplate.send(KafkaTopics.").append(constName).append(", key, message);\n");
        sb.append("    }\n");

        sb.append("}\n");
        writeFile(pkg, className + ".java", sb.toString());
    }

    // -----------------------------------------------------------------------
    // Step 3 — KafkaTopics constants class
    // -----------------------------------------------------------------------

    private void generateTopics() throws IOException {
        Map<String, Object> channels = getMap(doc, "channels");
        if (channels == null) return;

        StringBuilder sb = new StringBuilder();
        sb.append("package ").append(basePackage).append(";\n\n");
        sb.append("/**\n");
        sb.append(" * Kafka topic name constants derived from AsyncAPI channel addresses.\n");
        sb.append(" * <p>Generated by AsyncAPI Generator &mdash; do not edit.\n");
        sb.append(" */\n");
        sb.append("public final class KafkaTopics {\n\n");
        sb.append("    private KafkaTopics() {}\n\n");

        for (Map.Entry<String, Object> entry : channels.entrySet()) {
            Map<String, Object> channel = RefResolver.asMap(entry.getValue());
            String address = (String) channel.get("address");
            if (address == null) continue;

            sb.append("    /** Channel: {@code ").append(entry.getKey()).append("} */\n");
            sb.append("    public static final String ").append(NameUtils.toConstantName(address))
              .append(" = \"").append(address).append("\";\n\n");
        }

        sb.append("}\n");
        writeFile(basePackage, "KafkaTopics.java", sb.toString());
    }

    // -----------------------------------------------------------------------
    // Step 4 — AsyncApiKafkaConfig
    // -----------------------------------------------------------------------

    private void generateKafkaConfig() throws IOException {
        String pkg      = basePackage + ".config";
        String modelPkg = basePackage + ".model";

        StringBuilder sb = new StringBuilder();
        sb.append("package ").append(pkg).append(";\n\n");
        if (hasModels) sb.append("import ").append(modelPkg).append(".*;\n");
        sb.append("import org.apache.kafka.clients.consumer.ConsumerConfig;\n");
        sb.append("import org.apache.kafka.clients.producer.ProducerConfig;\n");
        sb.append("import org.apache.kafka.common.serialization.StringDeserializer;\n");
        sb.append("import org.apache.kafka.common.serialization.StringSerializer;\n");
        sb.append("import org.springframework.beans.factory.annotation.Value;\n");
        sb.append("import org.springframework.context.annotation.Bean;\n");
        sb.append("import org.springframework.context.annotation.Configuration;\n");
        sb.append("import org.springframework.kafka.config.ConcurrentKafkaListenerContainerFactory;\n");
        sb.append("import org.springframework.kafka.core.DefaultKafkaConsumerFactory;\n");
        sb.append("import org.springframework.kafka.core.DefaultKafkaProducerFactory;\n");
        sb.append("import org.springframework.kafka.core.KafkaTemplate;\n");
        sb.append("import org.springframework.kafka.core.ConsumerFactory;\n");
        sb.append("import org.springframework.kafka.core.ProducerFactory;\n");
        sb.append("import org.springframework.kafka.support.serializer.JsonDeserializer;\n");
        sb.append("import org.springframework.kafka.support.serializer.JsonSerializer;\n");
        sb.append("import java.util.HashMap;\n");
        sb.append("import java.util.Map;\n");
        sb.append("\n");
        sb.append("/**\n");
        sb.append(" * Kafka producer/consumer factory configuration.\n");
        sb.append(" * Uses JSON serialization for message payloads.\n");
        sb.append(" * <p>Generated by AsyncAPI Generator &mdash; do not edit.\n");
        sb.append(" * Override individual {@code @Bean} methods in your own {@code @Configuration}\n");
        sb.append(" * class if you need to customise serialization or connection settings.\n");
        sb.append(" */\n");
        sb.append("@Configuration\n");
        sb.append("@SuppressWarnings({\"deprecation\", \"removal\"})\n");
        sb.append("public class AsyncApiKafkaConfig {\n\n");
        sb.append("    @Value(\"${spring.kafka.bootstrap-servers}\")\n");
        sb.append("    private String bootstrapServers;\n\n");
        sb.append("    @Value(\"${spring.kafka.consumer.group-id}\")\n");
        sb.append("    private String groupId;\n\n");
        sb.append("    // ---- Producer ----\n\n");
        sb.append("    /** Creates a {@link ProducerFactory} that serialises values to JSON. */\n");
        sb.append("    @Bean\n");
        sb.append("    public ProducerFactory<String, Object> producerFactory() {\n");
        sb.append("        Map<String, Object> config = new HashMap<>();\n");
        sb.append("        config.put(ProducerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);\n");
        sb.append("        config.put(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, StringSerializer.class);\n");
        sb.append("        config.put(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, JsonSerializer.class);\n");
        // The type header tells the consumer's JsonDeserializer which model class to read.
        sb.append("        config.put(JsonSerializer.ADD_TYPE_INFO_HEADERS, true);\n");
        sb.append("        return new DefaultKafkaProducerFactory<>(config);\n");
        sb.append("    }\n\n");
        sb.append("    /** Creates a {@link KafkaTemplate} backed by {@link #producerFactory()}. */\n");
        sb.append("    @Bean\n");
        // Wildcards let each producer inject it as KafkaTemplate<String, its message type>.
        sb.append("    public KafkaTemplate<?, ?> kafkaTemplate() {\n");
        sb.append("        return new KafkaTemplate<>(producerFactory());\n");
        sb.append("    }\n\n");
        sb.append("    // ---- Consumer ----\n\n");
        sb.append("    /** Creates a {@link ConsumerFactory} that deserialises values from JSON. */\n");
        sb.append("    @Bean\n");
        sb.append("    public ConsumerFactory<String, Object> consumerFactory() {\n");
        sb.append("        JsonDeserializer<Object> deserializer = new JsonDeserializer<>();\n");
        sb.append("        deserializer.addTrustedPackages(\"").append(modelPkg).append("\");\n");
        sb.append("        Map<String, Object> config = new HashMap<>();\n");
        sb.append("        config.put(ConsumerConfig.BOOTSTRAP_SERVERS_CONFIG, bootstrapServers);\n");
        sb.append("        config.put(ConsumerConfig.GROUP_ID_CONFIG, groupId);\n");
        sb.append("        config.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, \"earliest\");\n");
        sb.append("        config.put(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, StringDeserializer.class);\n");
        sb.append("        return new DefaultKafkaConsumerFactory<>(config, new StringDeserializer(), deserializer);\n");
        sb.append("    }\n\n");
        sb.append("    /** Creates the listener container factory used by {@code @KafkaListener} methods. */\n");
        sb.append("    @Bean\n");
        sb.append("    public ConcurrentKafkaListenerContainerFactory<String, Object> kafkaListenerContainerFactory() {\n");
        sb.append("        ConcurrentKafkaListenerContainerFactory<String, Object> factory =\n");
        sb.append("                new ConcurrentKafkaListenerContainerFactory<>();\n");
        sb.append("        factory.setConsumerFactory(consumerFactory());\n");
        sb.append("        return factory;\n");
        sb.append("    }\n");
        sb.append("}\n");
        writeFile(pkg, "AsyncApiKafkaConfig.java", sb.toString());
    }

    // -----------------------------------------------------------------------
    // Helpers
    // -----------------------------------------------------------------------

    /** A second consumer or producer on the same channel is named after its operation too. */
    private String operationClassName(String channelId, String opId, String suffix) {
        String name = NameUtils.toClassName(channelId) + suffix;
        return operationClassNames.add(name) ? name : NameUtils.toClassName(channelId) + NameUtils.toClassName(opId) + suffix;
    }

    private void writeFile(String pkg, String filename, String content) throws IOException {
        String pkgPath = pkg.replace('.', File.separatorChar);
        File   dir     = new File(outputDir, pkgPath);
        File   file    = new File(dir, filename);

        // Path traversal guard: ensure resolved path stays within outputDir
        String canonical       = file.getCanonicalPath();
        String canonicalOutput = outputDir.getCanonicalPath();
        if (!canonical.startsWith(canonicalOutput + File.separator) && !canonical.equals(canonicalOutput)) {
            throw new SecurityException(
                "Path traversal detected: resolved path '" + canonical + "' is outside output directory '" + canonicalOutput + "'");
        }

        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("Cannot create directory: " + dir);
        }

        Files.writeString(file.toPath(), content, StandardCharsets.UTF_8);
        fileCount++;
    }

    private static String escapeJavadoc(String text) {
        return text.replace("&", "&amp;")
                   .replace("<", "&lt;")
                   .replace(">", "&gt;")
                   .replace("*/", "*&#47;");
    }

    /** Returns the value under {@code key} if it is a map, otherwise {@code null}. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> getMap(Map<String, Object> parent, String key) {
        Object val = parent.get(key);
        if (!(val instanceof Map)) return null;
        return (Map<String, Object>) val;
    }
}
