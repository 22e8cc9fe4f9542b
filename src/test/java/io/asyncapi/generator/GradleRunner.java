package io.asyncapi.generator;

import java.io.File;
import java.util.Map;

import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.testfixtures.ProjectBuilder;

/**
 * The start: does Gradle's part for one project directory, since Gradle's CLI is not at hand.
 * Gradle applies the directory's {@code build.gradle}, then the actions of
 * {@code generateAsyncApiSources} run.
 */
public final class GradleRunner {

    public static void main(String[] args) {
        // Made absolute so paths under the project directory do not depend on how the argument was
        // written.
        File dir = new File(args.length > 0 ? args[0] : "example").getAbsoluteFile();
        try {
            Project project = ProjectBuilder.builder()
                    .withProjectDir(dir)
                    .withGradleUserHomeDir(new File(dir, "build/gradle-home"))
                    .build();
            project.apply(Map.of("from", new File(dir, "build.gradle")));
            Task task = project.getTasks().getByName("generateAsyncApiSources");
            // Only the task's actions run, with no dependencies and no up-to-date check.
            task.getActions().forEach(action -> action.execute(task));
        } catch (RuntimeException e) {
            e.printStackTrace();
            // Gradle leaves non-daemon threads running, so the JVM only ends on exit.
            System.exit(1);
        }
        // Needed on success too, for the same non-daemon threads.
        System.exit(0);
    }
}
