/*
 * Lifecycle contract for a plugin, identified by the package it comes from.
 */
package com.vivo.upslide.plugin;

public interface Plugin {

    String getPackageName();

    void load();

    void unload();

}
