package com.cmcc.sso.endpoint;

/**
 * The platform environments that EndpointConfig knows.
 */
public enum Environment2 {
    /**
     * StorageDirs.environment holds one of these. It is RELEASE by default.
     */
    RELEASE, DEBUG, DEVELOP, TEST
}
