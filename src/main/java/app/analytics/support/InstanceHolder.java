/*
 * Holds one static InstanceHolder reference, null until some code assigns it.
 */
package app.analytics.support;

public class InstanceHolder {

    public static InstanceHolder instance;
}
