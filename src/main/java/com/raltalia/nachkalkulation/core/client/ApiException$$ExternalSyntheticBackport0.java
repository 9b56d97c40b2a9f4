/*
 * An empty final class in the client package, with no members.
 */
package com.raltalia.nachkalkulation.core.client;

public final class ApiException$$ExternalSyntheticBackport0 {}
