// Stand-in for the platform's build information: the edition comes from the setting ocp.edition.
package com.veldevel.ocp.core.info;

import lombok.Getter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Getter
@Component
public class OcpBuildInfo {

    @Value("${ocp.edition:COMMUNITY}")
    private OcpEdition edition;
}
