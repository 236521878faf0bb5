// Stand-in for the platform's alarm status.
package com.veldevel.ocp.alarm.model;

public enum OcpAlarmStatus {
    ACTIVE
}
