// Stand-in for the platform's task context: values handed from one step of a template to the next.
package com.veldevel.ocp.core.task.common;

import java.util.HashMap;

public class Context extends HashMap<String, Object> {
}
