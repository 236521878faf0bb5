// Stand-in for the platform's alarm service, which also notifies: it stores each alarm's type,
// status and labels (JSON) in table ocp_alarm and logs it.
package com.veldevel.ocp.alarm;

import com.veldevel.ocp.alarm.model.OcpAlarm;
import com.veldevel.ocp.common.json.JsonUtils;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.stereotype.Service;

@Slf4j
@Service
public class OcpAlarmService {

    @Autowired
    private JdbcTemplate jdbcTemplate;

    public void create(OcpAlarm alarm) {
        jdbcTemplate.update("INSERT INTO ocp_alarm (alarm_type, status, labels) VALUES (?, ?, ?)",
                alarm.getAlarmType(), alarm.getStatus().name(), JsonUtils.toJsonString(alarm.getLabels()));
        log.info("alarm {} {}: {}", alarm.getAlarmType(), alarm.getStatus(), alarm.getLabels());
    }
}
