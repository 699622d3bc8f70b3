package com.taltara.shell;

import io.sentry.Sentry;
import io.sentry.event.BreadcrumbBuilder;

import org.springframework.shell.core.CommandResult;
import org.springframework.shell.core.JLineShellComponent;
import org.springframework.shell.core.Parser;
import org.springframework.shell.core.SimpleParser;

public class CmJLineShellComponent extends JLineShellComponent {

	/**
	 * The same CmSimpleParser instance is returned by getParser and getSimpleParser, so the shell
	 * and outside callers share one parser.
	 */
	private SimpleParser parser = new CmSimpleParser();

	// Overrides internal method, in order to disable logging of accessToken
	// if accessToken is passed as option into "login" or "setup", it will be hidden from history
	@Override
	protected void logCommandIfRequired(String line, boolean successful) {
		// A line is kept out of history only if it starts with "login" or "setup" and contains
		// "--accessToken" anywhere. The command is dropped whether or not it succeeded.
		if((line.startsWith("login") && line.contains("--accessToken"))
			|| (line.startsWith("setup") && line.contains("--accessToken"))) {
			return;
		}
		super.logCommandIfRequired(line, successful);
	}

	// Overrides original method, in order to disable Sentry logging of accessToken
	// if accessToken is passed as option into "login" or "setup", it will be hidden from context
	@Override
	public CommandResult executeCommand(String line) {
		// This test must match the one in logCommandIfRequired. The command still runs either way;
		// only the Sentry breadcrumb is skipped.
		if((line.startsWith("login") && line.contains("--accessToken"))
			|| (line.startsWith("setup") && line.contains("--accessToken"))) {
			// don't store accessToken to Sentry context
		} else {
			// Store command into Sentry context
			Sentry.getContext().recordBreadcrumb(
				new BreadcrumbBuilder()
					.setCategory("command")
					.setMessage(line)
					.build());
		}
		return super.executeCommand(line);
	}

	@Override
	protected Parser getParser() {
		return parser;
	}

	public SimpleParser getSimpleParser() {
		return parser;
	}
}
