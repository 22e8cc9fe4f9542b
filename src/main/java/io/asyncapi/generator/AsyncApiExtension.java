package io.asyncapi.generator;

import javax.inject.Inject;

import org.gradle.api.Project;
import org.gradle.api.file.RegularFileProperty;
import org.gradle.api.provider.Property;

/**
 * DSL extension: <pre>
 * asyncApi {
 *   inputFile = file("src/main/resources/asyncapi.yaml")
 *   basePackage = "com.example.orders.asyncapi"
 *   generateKafkaConfig = true
 *   useLombok = true
 * }
 * </pre>
 */
public abstract class AsyncApiExtension {

    @Inject
    public AsyncApiExtension(Project project) {
        // The default is resolved against the project directory, so a relative spec path never
        // depends on the working directory of the Gradle daemon.
        getInputFile().convention(project.getLayout().getProjectDirectory().file("src/main/resources/asyncapi.yaml"));
        // An empty group falls back to a fixed package; group "com.acme" gives
        // "com.acme.asyncapi". The group is read when the value is asked for, since a build
        // script usually sets it after applying its plugins.
        getBasePackage().convention(project.provider(() -> project.getGroup().toString().isEmpty()
                ? "com.example.asyncapi"
                : project.getGroup() + ".asyncapi"));
        getGenerateKafkaConfig().convention(true);
        getUseLombok().convention(true);
    }

    public abstract RegularFileProperty getInputFile();
    public abstract Property<String> getBasePackage();
    public abstract Property<Boolean> getGenerateKafkaConfig();
    public abstract Property<Boolean> getUseLombok();
}
