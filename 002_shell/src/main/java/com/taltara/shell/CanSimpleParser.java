/*
 * Checks only the first space-separated word of the input against the known commands, reports an
 * unknown one through commandNotFound and returns null, and otherwise hands the whole input to
 * SimpleParser's normal parsing.
 */
package com.taltara.shell;

import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Logger;

import org.springframework.shell.core.SimpleParser;
import org.springframework.shell.event.ParseResult;
import org.springframework.shell.support.logging.HandlerUtils;

public class CanSimpleParser extends SimpleParser {
    private static final Logger logger = HandlerUtils.getLogger(CanSimpleParser.class);

    @Override
    public ParseResult parse(String rawInput) {
        Set<String> commands = this.getEveryCommand();
        // Only spaces split the words here, so "help me" yields "help", while tabs stay inside the
        // token.
        String inputCommand = new StringTokenizer(rawInput).nextToken(" ");
        if (!commands.contains(inputCommand)) {
            this.commandNotFound(logger, inputCommand);
            // Callers get null rather than a partial result for an unknown command.
            return null;
        }

        return super.parse(rawInput);
    }
}
