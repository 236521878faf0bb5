// Stand-in for the platform's task template builder.
package com.veldevel.ocp.core.task.runtime;

import java.util.ArrayList;
import java.util.List;

public class TemplateBuilder {

    private String name;

    private final List<Subtask> subtasks = new ArrayList<>();

    public TemplateBuilder name(String name) {
        this.name = name;
        return this;
    }

    public TemplateBuilder andThen(Subtask subtask) {
        subtasks.add(subtask);
        return this;
    }

    public Template build() {
        return new Template(name, List.copyOf(subtasks));
    }
}
