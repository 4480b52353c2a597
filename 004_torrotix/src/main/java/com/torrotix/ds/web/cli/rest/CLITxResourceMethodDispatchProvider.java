package com.torrotix.ds.web.cli.rest;

import com.torrotix.ds.web.rest.TxResourceMethodDispatchProvider;

import javax.ws.rs.ext.Provider;

/**
 * Handles transaction control for CLI commands.
 */
@Provider
public class CLITxResourceMethodDispatchProvider extends TxResourceMethodDispatchProvider {
}
