/*
 * Starts the Spring Shell and turns its result into the process exit code. main builds the
 * Bootstrap, then prepares it before calling run(): it starts the bootstrap's private stop watch,
 * installs a no-op handler for the INT signal, fills the shared ShellContext bean with the
 * exit-on-error and Docker flags, and registers CmJLineShellComponent as the "shell" bean. The
 * static bootstrap field is how these helper methods reach the instance that main created, so they
 * only work after it is assigned.
 */
package com.taltara.shell;

import com.taltara.shell.config.ShellContext;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Stream;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanDefinitionStoreException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.shell.Bootstrap;
import org.springframework.shell.core.ExitShellRequest;
import org.springframework.shell.support.logging.HandlerUtils;
import org.springframework.util.StopWatch;

import sun.misc.Signal;
import sun.misc.SignalHandler;

@Configuration
public class ShellApplication {

	final static Logger logger = LoggerFactory.getLogger(ShellApplication.class);
	private static Bootstrap bootstrap;
	private static Options options = new Options();

	private static final String CMDFILE_ARG = "--cmdfile";

	public static void main(String[] args) throws IOException, ParseException {
		DefaultParser parser = new DefaultParser();
		// No options are defined and stopAtNonOption is true, so every argument, --cmdfile
		// included, ends up in the arg list instead of raising an unrecognized-option error.
		CommandLine cmd = parser.parse(options, args, true);
		List<String> argsList = cmd.getArgList();

		ExitShellRequest exitShellRequest;
		try {
			bootstrap = new Bootstrap(args);
			startStopWatch();
			ignoreSigint();
			ApplicationContext context = bootstrap.getApplicationContext();
			ShellContext shellContext = (ShellContext) context.getBean("shellContext");
			// The check is for the exact token, so a command-file run is detected only when
			// "--cmdfile" appears as its own argument.
			shellContext.setExitOnError(argsList.contains(CMDFILE_ARG));
			shellContext.setRunningInDocker(isRunningInsideDocker());
			registerShellBean();
			exitShellRequest = bootstrap.run();
		} catch (RuntimeException ex) {
			exitShellRequest = ExitShellRequest.FATAL_EXIT;
			// An IllegalStateException ends with the fatal exit code. Any other RuntimeException
			// is rethrown after the finally block, so System.exit below is not reached for it.
			if (!(ex instanceof IllegalStateException)) {
				throw ex;
			}
		} finally {
			// Flushes the root java.util.logging handlers on every path, so buffered log output is
			// written before the JVM exits or the exception propagates.
			HandlerUtils.flushAllHandlers(java.util.logging.Logger.getLogger(""));
		}
		System.exit(exitShellRequest.getExitCode());
	}

	private static void startStopWatch() {
		try {
			// Bootstrap's StopWatch is held in a private field named "sw", so it is read by
			// reflection and started. Any reflection failure is only logged and startup continues.
			Field field = bootstrap.getClass().getDeclaredField("sw");
			field.setAccessible(true);
			StopWatch sw = (StopWatch) field.get(bootstrap);
			sw.start();
		} catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException ex) {
			logger.error("internal error in spring shell", ex);
		}
	}

	private static void ignoreSigint() {
		// CTRL-C raises the "INT" signal; this handler swallows it,
		// so the shell does not drop out after Ctrl-C.
		Signal.handle(new Signal("INT"), new SignalHandler()
		{
			@Override
			public void handle(Signal sig)
			{
			}
		});
	}

	// registers the custom shell component as the "shell" bean
	private static void registerShellBean() throws BeanDefinitionStoreException {
		GenericApplicationContext gac = (GenericApplicationContext) bootstrap.getApplicationContext();
		DefaultListableBeanFactory bf = (DefaultListableBeanFactory) gac.getBeanFactory();
		RootBeanDefinition rbd = new RootBeanDefinition();
		rbd.setBeanClass(CmJLineShellComponent.class);
		bf.registerBeanDefinition("shell", rbd);
	}

	/**
	 * Returns true when any line of PID 1's cgroup file contains "/docker". When the file cannot
	 * be read, for example on a system without /proc, the IOException gives false.
	 */
	public static Boolean isRunningInsideDocker() {
		try (Stream<String> stream =
					 Files.lines(Paths.get("/proc/1/cgroup"))) {
			return stream.anyMatch(line -> line.contains("/docker"));
		} catch (IOException e) {
			return false;
		}
	}
}
