// Stand-in for the platform's task template: a name and its steps in order.
package com.veldevel.ocp.core.task.runtime;

import java.util.List;

import lombok.Value;

@Value
public class Template {
    String name;
    List<Subtask> subtasks;
}
