/*
 * Names two modes: working with a server or without one.
 */
package sdk.bootstrap;

public enum ServerMode {
    WITH_SERVER, WITHOUT_SERVER
}
