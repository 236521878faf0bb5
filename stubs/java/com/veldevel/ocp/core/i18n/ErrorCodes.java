// Stand-in for the platform's error codes: the ones this module raises.
package com.veldevel.ocp.core.i18n;

public enum ErrorCodes {
    COMMON_NOT_FOUND,
    OB_CLUSTER_ID_NOT_FOUND
}
