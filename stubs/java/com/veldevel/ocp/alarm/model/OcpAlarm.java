// Stand-in for the platform's alarm.
package com.veldevel.ocp.alarm.model;

import lombok.Data;

@Data
public class OcpAlarm {
    private String alarmType;
    private OcpAlarmStatus status;
    private OcpLabels labels;
}
