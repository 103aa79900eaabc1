/*
 * Holds one compile-time constant, DEBUG, set to false.
 */
package jp.calrarel;

public class BuildTypeConfig {
    public static final boolean DEBUG = false;
}
