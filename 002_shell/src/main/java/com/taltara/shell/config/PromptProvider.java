/*
 * Builds the shell prompt from the shared ShellContext: once a user email and a server are set it
 * shows the user, server, proxy, project and dump state in cyan, and otherwise a fixed default
 * prompt.
 */
package com.taltara.shell.config;

import org.fusesource.jansi.Ansi;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.Ordered;
import org.springframework.core.annotation.Order;
import org.springframework.shell.plugin.support.DefaultPromptProvider;
import org.springframework.stereotype.Component;

@Component
@Order(value = Ordered.HIGHEST_PRECEDENCE)
public class PromptProvider extends DefaultPromptProvider {

    private final ShellContext context;

    public static final Ansi ANSI_CYAN = Ansi.ansi().fg(Ansi.Color.CYAN);
    public static final Ansi ANSI_RESET = Ansi.ansi().reset();

    @Autowired
    public PromptProvider(ShellContext context) {
        this.context = context;
    }

    @Override
    public String getPrompt(){
        final StringBuilder prompt = new StringBuilder();
        if ((context.getUserEmail() != null) && (context.getConnectedServer() != null)) {
            prompt.append(ANSI_CYAN);
            prompt.append(context.getUsername());
            prompt.append("@");
            prompt.append(context.getConnectedServerRelativeUrl());

            // The port is appended as it is and prints "null" when only a host was stored.
            if (context.getProxyHost() != null) {
                prompt.append("->");
                prompt.append(context.getProxyHost());
                prompt.append(":");
                prompt.append(context.getProxyPort());
            }

            if (context.getCurrentProject() != null ) {
                prompt.append("/");
                prompt.append("project:");
                prompt.append(context.getCurrentProject());
            }

            // Only a "dump:" marker is added, with no dump name after it.
            if (context.isOpenDump()) {
                prompt.append("/");
                prompt.append("dump:");
            }

            prompt.append("$ ");
            prompt.append(ANSI_RESET);
            return prompt.toString();
        } else {
            return ANSI_CYAN + "CleverMaps$ " + ANSI_RESET;
        }
    }

    @Override
    public String getProviderName() {
        return "CleverMaps";
    }
}
