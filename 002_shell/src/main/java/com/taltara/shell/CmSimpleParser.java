package com.taltara.shell;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.springframework.shell.core.SimpleParser;
import org.springframework.shell.event.ParseResult;
import org.springframework.shell.support.logging.HandlerUtils;

/**
 * Clever Maps implementation of SimpleParser, overriding parent's
 * SimpleParser in class hierarchy.
 */
public class CmSimpleParser extends SimpleParser {

	private final static Logger logger = HandlerUtils.getLogger(CmSimpleParser.class);

	@Override
	public ParseResult parse(String rawInput) {

		// Blank input has no token, so nextToken throws NoSuchElementException before this lookup.
		Set<String> commands = getEveryCommand();

		// split the command from its arguments
		String inputCommand = new StringTokenizer(rawInput).nextToken(" ");

		// Only the first space-separated word is matched. An unknown word is reported through
		// commandNotFound, and the caller gets null instead of a ParseResult.
		if (commands.contains(inputCommand)) {
			return super.parse(rawInput);
		}
		else {
			commandNotFound(logger, inputCommand);
			return null;
		}
	}

}
