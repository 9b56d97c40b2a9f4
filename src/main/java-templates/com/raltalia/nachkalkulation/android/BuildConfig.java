package com.raltalia.nachkalkulation.android;

public final class BuildConfig {
    public static final boolean DEBUG = Boolean.parseBoolean("true");
    public static final String APPLICATION_ID = "com.raltalia.nachkalkulation";
    public static final String BUILD_TYPE = "debug";
    public static final int VERSION_CODE = 1;
    public static final String VERSION_NAME = "0.1.0";
    public static final String SERVER = "${nachkalkulation.server}";
    public static final String KEYCLOAK_ISSUER = "${nachkalkulation.keycloakIssuer}";
    public static final String KEYCLOAK_CLIENT_ID = "${nachkalkulation.keycloakClientId}";
}
