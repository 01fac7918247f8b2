/*
 * Declares an empty final class with no fields or methods.
 */
package net.pelrolor.apklauncher.analytics.impl;

public final class InternalAnalyticsEntry$Event$$ExternalSyntheticBackport0 {}
