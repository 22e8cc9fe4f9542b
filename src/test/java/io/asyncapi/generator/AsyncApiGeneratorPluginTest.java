/*
 * Tests the Gradle plugin through Gradle's ProjectBuilder, with no Gradle run. Each test builds a
 * new project in its own JUnit temp directory, applies the java plugin and then this plugin by id,
 * and reads back the extension and the generateAsyncApiSources task. The wiring tests check the
 * defaults and how extension values reach the task until the task sets its own. The generation
 * tests copy the example spec in and may edit it as text, then call generate directly. They then
 * compile the output and run it in a Spring context, or check how a failure or a rerun leaves the
 * output directory.
 */
package io.asyncapi.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.Deserializer;
import org.apache.kafka.common.serialization.Serializer;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.core.env.MapPropertySource;
import org.springframework.kafka.annotation.EnableKafka;
import org.springframework.kafka.config.AbstractKafkaListenerContainerFactory;
import org.springframework.kafka.config.KafkaListenerEndpointRegistry;
import org.springframework.kafka.core.ConsumerFactory;
import org.springframework.kafka.core.ProducerFactory;
import org.springframework.kafka.listener.AcknowledgingConsumerAwareMessageListener;
import org.springframework.kafka.listener.MessageListenerContainer;

/** The plugin applied by its id, as Gradle applies it, and its task run on the example's spec. */
class AsyncApiGeneratorPluginTest {

    /**
     * A relative path, so it resolves against the JVM's working directory and is found only when
     * tests run from the directory that holds example/.
     */
    private static final Path EXAMPLE_SPEC = Path.of("example/src/main/resources/asyncapi.yaml");

    /**
     * JUnit makes a new directory for each test, and it becomes the project directory, so projects
     * and generated output never leak between tests.
     */
    @TempDir
    File dir;

    /**
     * The java plugin is applied before this one, so the main source set and compileJava that the
     * wiring test inspects exist.
     */
    private Project project() {
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("io.asyncapi.generator");
        return project;
    }

    /** A project with the example's spec at the default input path and group {@code com.acme}. */
    private GenerateAsyncApiTask generateTask() throws IOException {
        // The spec goes to the input path the extension defaults to, so no input file has to be
        // configured.
        Path spec = dir.toPath().resolve("src/main/resources/asyncapi.yaml");
        Files.createDirectories(spec.getParent());
        Files.copy(EXAMPLE_SPEC, spec);
        Project project = project();
        // The group is set before the base package is read, so the default package becomes
        // com.acme.asyncapi, the prefix of every expected generated path.
        project.setGroup("com.acme");
        return (GenerateAsyncApiTask) project.getTasks().getByName("generateAsyncApiSources");
    }

    /**
     * Gives paths relative to the output directory with '/' separators, so the sets compare alike
     * on every OS; the stream is closed because Files.walk holds directory handles open.
     */
    private static Set<String> generatedFiles(GenerateAsyncApiTask task) throws IOException {
        Path out = task.getOutputDir().get().getAsFile().toPath();
        try (Stream<Path> files = Files.walk(out)) {
            return files.filter(Files::isRegularFile)
                    .map(p -> out.relativize(p).toString().replace(File.separatorChar, '/'))
                    .collect(Collectors.toSet());
        }
    }

    @Test
    void wiresExtensionTaskAndMainSourceSet() {
        Project project = project();
        AsyncApiExtension ext = project.getExtensions().getByType(AsyncApiExtension.class);
        // By default the input lies under the project directory, and Kafka config and Lombok are
        // both on.
        assertEquals(new File(dir, "src/main/resources/asyncapi.yaml"), ext.getInputFile().get().getAsFile());
        assertTrue(ext.getGenerateKafkaConfig().get());
        assertTrue(ext.getUseLombok().get());

        GenerateAsyncApiTask task = (GenerateAsyncApiTask) project.getTasks().getByName("generateAsyncApiSources");
        assertEquals("asyncapi", task.getGroup());
        assertEquals(ext.getInputFile().get(), task.getInputFile().get());
        // The task was created before these values were set and still sees them, so its properties
        // follow the extension's values lazily instead of copying them when the task is created.
        ext.getBasePackage().set("com.acme.orders");
        ext.getGenerateKafkaConfig().set(false);
        ext.getUseLombok().set(false);
        assertEquals("com.acme.orders", task.getBasePackage().get());
        assertFalse(task.getGenerateKafkaConfig().get());
        assertFalse(task.getUseLombok().get());
        // A value set on the task itself takes precedence over the extension's value.
        task.getBasePackage().set("com.acme.task");
        assertEquals("com.acme.task", task.getBasePackage().get());

        File out = task.getOutputDir().get().getAsFile();
        assertEquals(new File(dir, "build/generated/sources/asyncapi/main/java"), out);
        SourceSet main = project.getExtensions().getByType(JavaPluginExtension.class).getSourceSets().getByName("main");
        assertTrue(main.getJava().getSrcDirs().contains(out));
        // compileJava depends on the generator task, so the generated sources exist before they
        // are compiled.
        assertTrue(project.getTasks().getByName("compileJava").getTaskDependencies().getDependencies(null).contains(task));
    }

    @Test
    void basePackageFollowsTheGroupWhenAskedFor() {
        Project project = project();
        AsyncApiExtension ext = project.getExtensions().getByType(AsyncApiExtension.class);
        // With no group set the default is com.example.asyncapi; once the group is com.acme it
        // reads com.acme.asyncapi, so the default is derived from the group at read time until a
        // value is set explicitly.
        assertEquals("com.example.asyncapi", ext.getBasePackage().get());
        project.setGroup("com.acme");
        assertEquals("com.acme.asyncapi", ext.getBasePackage().get());
        ext.getBasePackage().set("com.acme.orders");
        assertEquals("com.acme.orders", ext.getBasePackage().get());
    }

    /**
     * Runs once with Lombok and once without it, and both outputs must compile and behave the
     * same.
     */
    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void generatesSourcesThatCompileAndCarryMessagesAgainstSpringKafka(boolean useLombok) throws Exception {
        GenerateAsyncApiTask task = generateTask();
        // On orders: a second receive operation, a message with a nullable object payload and one
        // with a string payload.
        Path spec = task.getInputFile().get().getAsFile().toPath();
        // The first replace adds two message refs after the order.placed ref, and the second
        // inserts an auditOrders receive operation before components and defines both messages;
        // the object payload lists a bare YAML null and the string payload a quoted 'null'.
        Files.writeString(spec, Files.readString(spec)
                .replace("order.placed'\n", "order.placed'\n      orderCancelled:\n"
                        + "        $ref: '#/components/messages/order.cancelled'\n      orderNote:\n"
                        + "        $ref: '#/components/messages/order.note'\n")
                .replace("components:\n  messages:\n", "  auditOrders:\n    action: receive\n    channel:\n"
                        + "      $ref: '#/channels/orders'\ncomponents:\n  messages:\n    order.cancelled:\n"
                        + "      payload:\n        type: [object, null]\n        properties:\n          cancelledBy:\n"
                        + "            type: [string, 'null']\n    order.note:\n      payload:\n        type: string\n"));
        task.getUseLombok().set(useLombok);
        task.generate();

        // No model class is expected for order.note, so a string payload yields no class, and the
        // second receive operation on orders gets its own OrdersAuditOrdersConsumer.
        assertEquals(Set.of(
                "com/acme/asyncapi/model/OrderPlaced.java",
                "com/acme/asyncapi/model/OrderCancelled.java",
                "com/acme/asyncapi/model/ShippingNotified.java",
                "com/acme/asyncapi/api/OrdersConsumer.java",
                "com/acme/asyncapi/api/OrdersAuditOrdersConsumer.java",
                "com/acme/asyncapi/api/ShippingProducer.java",
                "com/acme/asyncapi/KafkaTopics.java",
                "com/acme/asyncapi/config/AsyncApiKafkaConfig.java"), generatedFiles(task));

        // Compiled as the user's compileJava would; the Lombok producer only compiles when Lombok's
        // processor writes its constructor.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // With no processor path given, javac looks for annotation processors on the test JVM's
        // classpath, which also supplies Spring Kafka to the generated code.
        Path classes = Files.createDirectories(dir.toPath().resolve("classes"));
        // Collects the compiler's output so a failed compile shows it in the assertion message.
        StringWriter errors = new StringWriter();
        File out = task.getOutputDir().get().getAsFile();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            List<File> javaFiles = generatedFiles(task).stream().map(f -> new File(out, f)).collect(Collectors.toList());
            boolean ok = javac.getTask(errors, files, null,
                    List.of("-classpath", System.getProperty("java.class.path"), "-d", classes.toString()),
                    null, files.getJavaFileObjectsFromFiles(javaFiles)).call();
            assertTrue(ok, errors.toString());
        }

        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The loader's parent is the previous context loader, so Spring and Kafka classes come
        // from the test classpath and the generated classes come from the compiled directory;
        // finally puts the old loader back for later tests on this thread.
        try (URLClassLoader loader = new URLClassLoader(new URL[] {classes.toUri().toURL()}, previous)) {
            // The JSON deserializer finds the type header's class through the context class loader.
            thread.setContextClassLoader(loader);
            carryEachOrderMessage(loader);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    /** Spring Boot enables listener annotations in a user's application; here it is done by hand. */
    @EnableKafka
    static class EnableListeners {}

    /**
     * Starts the generated config, producer and consumers in a Spring context, serializes each
     * orders message as the config's producer does, and hands what the config's consumer reads back
     * to every listener on the topic. There is no broker, so the listener containers stay stopped.
     */
    @SuppressWarnings("unchecked")
    private static void carryEachOrderMessage(ClassLoader loader) throws Exception {
        try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext()) {
            // addFirst puts these properties ahead of the other sources; the server address is
            // only a value, because no container starts and nothing connects.
            context.getEnvironment().getPropertySources().addFirst(new MapPropertySource("kafka", Map.of(
                    "spring.kafka.bootstrap-servers", "localhost:9092", "spring.kafka.consumer.group-id", "orders")));
            // Registered before refresh so it sees each listener container factory as it is
            // created, and turning off auto-startup keeps refresh from starting containers that
            // would try to reach a broker.
            context.getBeanFactory().addBeanPostProcessor(new BeanPostProcessor() {
                @Override
                public Object postProcessAfterInitialization(Object bean, String name) {
                    if (bean instanceof AbstractKafkaListenerContainerFactory<?, ?, ?> factory) {
                        factory.setAutoStartup(false);
                    }
                    return bean;
                }
            });
            // Without this, the generated consumers' listener annotations would create no
            // containers in the registry.
            context.register(EnableListeners.class);
            for (String name : List.of("config.AsyncApiKafkaConfig", "api.ShippingProducer",
                    "api.OrdersConsumer", "api.OrdersAuditOrdersConsumer")) {
                // The generated classes are loaded through the URLClassLoader because they are not
                // on the test classpath.
                context.register(loader.loadClass("com.acme.asyncapi." + name));
            }
            context.refresh();

            Map<String, Object> producerConfig = context.getBean(ProducerFactory.class).getConfigurationProperties();
            // The serializer class is read from the producer factory's config, then built and
            // configured with that same config (as a value serializer, not a key serializer).
            Serializer<Object> serializer = ((Class<Serializer<Object>>) producerConfig
                    .get(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG)).getDeclaredConstructor().newInstance();
            serializer.configure(producerConfig, false);
            Deserializer<Object> deserializer = context.getBean(ConsumerFactory.class).getValueDeserializer();
            Collection<MessageListenerContainer> containers =
                    context.getBean(KafkaListenerEndpointRegistry.class).getListenerContainers();
            // Both model classes are built through their public no-arg constructors, and the plain
            // string stands for the string-payload order.note.
            for (Object message : List.of(loader.loadClass("com.acme.asyncapi.model.OrderPlaced").getConstructor().newInstance(),
                    loader.loadClass("com.acme.asyncapi.model.OrderCancelled").getConstructor().newInstance(), "note")) {
                // One Headers object is passed to both calls, so any type header the serializer
                // writes is there for the deserializer to read.
                Headers headers = new RecordHeaders();
                Object received = deserializer.deserialize("orders.placed", headers,
                        serializer.serialize("orders.placed", headers, message));
                // The round trip must give back the original class, not a map or a string.
                assertEquals(message.getClass(), received.getClass());
                // onMessage is called directly on each container's listener, since no container
                // runs; every message goes to every listener, null is passed for the
                // acknowledgment and the consumer, and any exception thrown fails the test.
                for (MessageListenerContainer container : containers) {
                    ((AcknowledgingConsumerAwareMessageListener<String, Object>) container.getContainerProperties()
                            .getMessageListener()).onMessage(new ConsumerRecord<>("orders.placed", 0, 0, null, received), null, null);
                }
            }
        }
    }

    /**
     * Checks that a failed run leaves the earlier output in place and that a rerun deletes files
     * it no longer writes.
     */
    @Test
    void rerunKeepsOutputOnMalformedSpecAndRemovesFilesNoLongerGenerated() throws IOException {
        GenerateAsyncApiTask task = generateTask();
        task.generate();
        Set<String> first = generatedFiles(task);

        Path spec = task.getInputFile().get().getAsFile().toPath();
        String good = Files.readString(spec);
        // An unclosed flow sequence is malformed YAML, and after the failure the first run's files
        // are all still there, so parsing fails before the output is touched.
        Files.writeString(spec, "channels: [orders\n");
        assertThrows(IOException.class, task::generate);
        assertEquals(first, generatedFiles(task));

        Files.writeString(spec, good);
        // Turning off Kafka config drops exactly one file, so the rerun deletes the stale config
        // class and writes all the others again.
        task.getGenerateKafkaConfig().set(false);
        task.generate();
        Set<String> second = generatedFiles(task);
        assertFalse(second.contains("com/acme/asyncapi/config/AsyncApiKafkaConfig.java"));
        assertEquals(first.size() - 1, second.size());
    }

    /**
     * The refs name a channel that does not exist, omit the leading '#/', and point below a
     * channel at its address; assertThrows also accepts subclasses of RuntimeException.
     */
    @ParameterizedTest
    @ValueSource(strings = {"#/channels/missing", "channels/orders", "#/channels/orders/address"})
    void channelRefThatDoesNotResolveFailsWithTheRef(String ref) throws IOException {
        GenerateAsyncApiTask task = generateTask();
        Path spec = task.getInputFile().get().getAsFile().toPath();
        // String.replace changes every occurrence of the quoted orders ref in the spec.
        Files.writeString(spec, Files.readString(spec).replace("'#/channels/orders'", "'" + ref + "'"));
        RuntimeException e = assertThrows(RuntimeException.class, task::generate);
        assertTrue(e.getMessage().contains(ref), e.getMessage());
    }
}
