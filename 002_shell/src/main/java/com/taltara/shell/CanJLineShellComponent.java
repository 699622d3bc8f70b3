package com.taltara.shell;

import org.springframework.shell.core.JLineShellComponent;
import org.springframework.shell.core.Parser;
import org.springframework.shell.core.SimpleParser;

public class CanJLineShellComponent extends JLineShellComponent {
    /**
     * One instance serves both getters, so the shell and external callers share this parser.
     */
    private SimpleParser parser = new CanSimpleParser();

    @Override
    protected void logCommandIfRequired(String line, boolean successful) {
        // keep the line out of the log if the command is `login` and it has a password as an option
        if (!line.startsWith("login") || !line.contains("--password")) {
            super.logCommandIfRequired(line, successful);
        }
    }

    /**
     * The shell parses input through this override, so commands reach CanSimpleParser.
     */
    protected Parser getParser() {
        return parser;
    }

    public SimpleParser getSimpleParser() {
        return parser;
    }
}
