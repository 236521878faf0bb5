// Stand-in for the platform's editions.
package com.veldevel.ocp.core.info;

public enum OcpEdition {
    COMMUNITY,
    ENTERPRISE
}
