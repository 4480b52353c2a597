package com.torrotix.air.plugin_command;

/**
 * Data that a plugin descriptor attaches to the plugin, to one of its commands or to one of their
 * properties beyond the plain descriptor model. The parser that reads the descriptor picks the
 * concrete type, and readers cast to the type they expect.
 */
public interface Extension {
}
