package io.asyncapi.generator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** The plugin applied by its id, as Gradle applies it, and its task run on the example's spec. */
class AsyncApiGeneratorPluginTest {

    private static final Path EXAMPLE_SPEC = Path.of("example/src/main/resources/asyncapi.yaml");

    @TempDir
    File dir;

    private Project project() {
        Project project = ProjectBuilder.builder().withProjectDir(dir).build();
        project.getPluginManager().apply("java");
        project.getPluginManager().apply("io.asyncapi.generator");
        return project;
    }

    /** A project with the example's spec at the default input path and group {@code com.acme}. */
    private GenerateAsyncApiTask generateTask() throws IOException {
        Path spec = dir.toPath().resolve("src/main/resources/asyncapi.yaml");
        Files.createDirectories(spec.getParent());
        Files.copy(EXAMPLE_SPEC, spec);
        Project project = project();
        project.setGroup("com.acme");
        return (GenerateAsyncApiTask) project.getTasks().getByName("generateAsyncApiSources");
    }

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
        assertEquals(new File(dir, "src/main/resources/asyncapi.yaml"), ext.getInputFile().get().getAsFile());
        assertTrue(ext.getGenerateKafkaConfig().get());
        assertTrue(ext.getUseLombok().get());

        GenerateAsyncApiTask task = (GenerateAsyncApiTask) project.getTasks().getByName("generateAsyncApiSources");
        assertEquals("asyncapi", task.getGroup());
        assertEquals(ext.getInputFile().get(), task.getInputFile().get());
        ext.getBasePackage().set("com.acme.orders");
        ext.getGenerateKafkaConfig().set(false);
        ext.getUseLombok().set(false);
        assertEquals("com.acme.orders", task.getBasePackage().get());
        assertFalse(task.getGenerateKafkaConfig().get());
        assertFalse(task.getUseLombok().get());
        task.getBasePackage().set("com.acme.task");
        assertEquals("com.acme.task", task.getBasePackage().get());

        File out = task.getOutputDir().get().getAsFile();
        assertEquals(new File(dir, "build/generated/sources/asyncapi/main/java"), out);
        SourceSet main = project.getExtensions().getByType(JavaPluginExtension.class).getSourceSets().getByName("main");
        assertTrue(main.getJava().getSrcDirs().contains(out));
        assertTrue(project.getTasks().getByName("compileJava").getTaskDependencies().getDependencies(null).contains(task));
    }

    @Test
    void basePackageFollowsTheGroupWhenAskedFor() {
        Project project = project();
        AsyncApiExtension ext = project.getExtensions().getByType(AsyncApiExtension.class);
        assertEquals("com.example.asyncapi", ext.getBasePackage().get());
        project.setGroup("com.acme");
        assertEquals("com.acme.asyncapi", ext.getBasePackage().get());
        ext.getBasePackage().set("com.acme.orders");
        assertEquals("com.acme.orders", ext.getBasePackage().get());
    }

    @ParameterizedTest
    @ValueSource(booleans = {true, false})
    void generatesSourcesThatCompileAgainstSpringKafka(boolean useLombok) throws IOException {
        GenerateAsyncApiTask task = generateTask();
        task.getUseLombok().set(useLombok);
        task.generate();

        assertEquals(Set.of(
                "com/acme/asyncapi/model/OrderPlaced.java",
                "com/acme/asyncapi/model/ShippingNotified.java",
                "com/acme/asyncapi/api/OrdersConsumer.java",
                "com/acme/asyncapi/api/ShippingProducer.java",
                "com/acme/asyncapi/KafkaTopics.java",
                "com/acme/asyncapi/config/AsyncApiKafkaConfig.java"), generatedFiles(task));

        // Compiled as the user's compileJava would; the Lombok producer only compiles when Lombok's
        // processor writes its constructor.
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        Path classes = Files.createDirectories(dir.toPath().resolve("classes"));
        StringWriter errors = new StringWriter();
        File out = task.getOutputDir().get().getAsFile();
        try (StandardJavaFileManager files = javac.getStandardFileManager(null, null, null)) {
            List<File> javaFiles = generatedFiles(task).stream().map(f -> new File(out, f)).collect(Collectors.toList());
            boolean ok = javac.getTask(errors, files, null,
                    List.of("-classpath", System.getProperty("java.class.path"), "-d", classes.toString()),
                    null, files.getJavaFileObjectsFromFiles(javaFiles)).call();
            assertTrue(ok, errors.toString());
        }
    }

    @Test
    void rerunKeepsOutputOnMalformedSpecAndRemovesFilesNoLongerGenerated() throws IOException {
        GenerateAsyncApiTask task = generateTask();
        task.generate();
        Set<String> first = generatedFiles(task);

        Path spec = task.getInputFile().get().getAsFile().toPath();
        String good = Files.readString(spec);
        Files.writeString(spec, "channels: [orders\n");
        assertThrows(IOException.class, task::generate);
        assertEquals(first, generatedFiles(task));

        Files.writeString(spec, good);
        task.getGenerateKafkaConfig().set(false);
        task.generate();
        Set<String> second = generatedFiles(task);
        assertFalse(second.contains("com/acme/asyncapi/config/AsyncApiKafkaConfig.java"));
        assertEquals(first.size() - 1, second.size());
    }

    @ParameterizedTest
    @ValueSource(strings = {"#/channels/missing", "channels/orders", "#/channels/orders/address"})
    void channelRefThatDoesNotResolveFailsWithTheRef(String ref) throws IOException {
        GenerateAsyncApiTask task = generateTask();
        Path spec = task.getInputFile().get().getAsFile().toPath();
        Files.writeString(spec, Files.readString(spec).replace("'#/channels/orders'", "'" + ref + "'"));
        RuntimeException e = assertThrows(RuntimeException.class, task::generate);
        assertTrue(e.getMessage().contains(ref), e.getMessage());
    }
}
