/*
 * A cacheable Gradle task that parses a YAML AsyncAPI spec into a generic map, empties the output
 * directory and passes the map, package, directory and two flags to CodeGenerator, then logs the
 * file count the generator returns. The annotated properties form the task's inputs and output, so
 * Gradle can skip the run or restore it from the build cache when none of them change.
 */
package io.asyncapi.generator;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import io.asyncapi.generator.codegen.CodeGenerator;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Map;
import java.util.stream.Stream;

import org.gradle.api.DefaultTask;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;
import org.gradle.api.tasks.CacheableTask;
import org.gradle.api.tasks.Input;
import org.gradle.api.tasks.InputFile;
import org.gradle.api.tasks.OutputDirectory;
import org.gradle.api.tasks.PathSensitive;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskAction;

/**
 * Reads an AsyncAPI document (YAML) and generates Spring Kafka sources
 * into the configured output directory.
 */
@CacheableTask
public abstract class GenerateAsyncApiTask extends DefaultTask {

    /**
     * Only the spec's content and relative path count toward the cache key, so the same spec under
     * another absolute project location can reuse cached output.
     */
    @InputFile
    @PathSensitive(PathSensitivity.RELATIVE)
    public abstract RegularFileProperty getInputFile();

    @OutputDirectory
    public abstract DirectoryProperty getOutputDir();

    @Input
    public abstract Property<String> getBasePackage();

    @Input
    public abstract Property<Boolean> getGenerateKafkaConfig();

    @Input
    public abstract Property<Boolean> getUseLombok();

    @TaskAction
    public void generate() throws IOException {
        File specFile = getInputFile().get().getAsFile();
        File outputDir = getOutputDir().get().getAsFile();
        String basePackage = getBasePackage().get();
        boolean generateConfig = getGenerateKafkaConfig().get();
        boolean useLombok = getUseLombok().get();

        getLogger().lifecycle("AsyncAPI Generator: parsing {}", specFile.getName());

        ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
        // The YAML root must be a mapping; a spec whose root is a list or scalar fails here before
        // the output directory is touched.
        Map<String, Object> rawDoc = mapper.readValue(specFile, Map.class);

        // Wipe and recreate output dir for a clean regeneration.
        if (outputDir.exists()) {
            // Clearing first removes files for channels or messages dropped from the spec, which
            // would otherwise still be compiled.
            deleteRecursively(outputDir.toPath());
        }
        // mkdirs also returns false when the directory already exists, so the second check fails
        // only when it is truly absent.
        if (!outputDir.mkdirs() && !outputDir.exists()) {
            throw new IOException("Cannot create output directory: " + outputDir);
        }

        CodeGenerator generator = new CodeGenerator(rawDoc, basePackage, outputDir, generateConfig, useLombok);
        int count = generator.generate();
        getLogger().lifecycle("AsyncAPI Generator: generated {} file(s) into {}", count, outputDir.getPath());
    }

    private static void deleteRecursively(Path root) throws IOException {
        if (!Files.exists(root)) return;
        try (Stream<Path> stream = Files.walk(root)) {
            // Reverse order puts each path after every path beneath it, e.g. "out/a/B.java" before
            // "out/a" before "out", so each directory is empty by the time it is deleted.
            stream.sorted(Comparator.reverseOrder())
                  .forEach(p -> {
                      try {
                          Files.delete(p);
                      } catch (IOException e) {
                          // The lambda cannot throw a checked exception, so the first failed
                          // delete is wrapped and stops the walk, leaving the remaining files in
                          // place.
                          throw new RuntimeException("Failed to delete " + p, e);
                      }
                  });
        }
    }
}
