/*
 * Registers the "asyncApi" extension and a lazily created generation task whose inputs default to
 * the extension's values, so settings flow from the build script through the extension into the
 * task. Once the java plugin is present, the task's output directory becomes a source root of the
 * main source set and Java compilation waits for generation.
 */
package io.asyncapi.generator;

import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.JavaPluginExtension;
import org.gradle.api.tasks.SourceSet;
import org.gradle.api.tasks.TaskProvider;

public class AsyncApiGeneratorPlugin implements Plugin<Project> {

    @Override
    public void apply(Project project) {
        AsyncApiExtension ext = project.getExtensions()
                .create("asyncApi", AsyncApiExtension.class, project);

        TaskProvider<GenerateAsyncApiTask> genTask = project.getTasks()
                .register("generateAsyncApiSources", GenerateAsyncApiTask.class, task -> {
                    task.setGroup("asyncapi");
                    task.setDescription("Generates Spring Kafka sources from AsyncAPI spec");
                    // A convention links to the extension property lazily, so values the build
                    // script sets later are still seen, while a value set directly on the task
                    // takes precedence.
                    task.getInputFile().convention(ext.getInputFile());
                    task.getOutputDir().convention(
                            project.getLayout().getBuildDirectory().dir("generated/sources/asyncapi/main/java"));
                    task.getBasePackage().convention(ext.getBasePackage());
                    task.getGenerateKafkaConfig().convention(ext.getGenerateKafkaConfig());
                    task.getUseLombok().convention(ext.getUseLombok());
                });

        // Wire generated sources into the standard Java source set.
        project.getPlugins().withId("java", javaPlugin -> {
            // Runs only when the java plugin is present, whether it was applied before or after
            // this plugin.
            JavaPluginExtension javaExt = project.getExtensions().getByType(JavaPluginExtension.class);
            SourceSet main = javaExt.getSourceSets().getByName("main");
            // The directory is resolved only when the source set is read, not while the plugin is
            // applied.
            main.getJava().srcDir(genTask.map(t -> t.getOutputDir().get().getAsFile()));

            project.getTasks().named("compileJava").configure(task -> {
                task.dependsOn(genTask);
            });
        });
    }
}
