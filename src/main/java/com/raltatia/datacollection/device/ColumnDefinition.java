/*
 * Describes one table column: name, Java type, and the schema version that adds it.
 */
package com.raltatia.datacollection.device;

public interface ColumnDefinition {
    String getName();

    Class getType();

    int getVersion();
}
