// Stand-in for the platform's alarm labels.
package com.veldevel.ocp.alarm.model;

import java.util.LinkedHashMap;

public class OcpLabels extends LinkedHashMap<String, String> {
}
