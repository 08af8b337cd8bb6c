/*
 * A one-method source of raw config text, visible only inside the config package.
 */
package com.raltatia.datacollection.config;

/**
 * A source of config text; read() returns null when the source has none.
 */
interface ConfigReader {
    String read();
}
