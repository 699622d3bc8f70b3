/*
 * Turns an exception raised while a shell command runs into readable error text, logs it, reports
 * it to Sentry and then rethrows, exits or returns, depending on flags in ShellContext. handle
 * picks a formatter by exception type. For JSON errors it unwraps the Jackson cause, builds the
 * line, column and JSON path, and trims the detail through simplifyDetailMessage.
 * captureSentryEvent fills Sentry's context with tags and extras from ShellContext before
 * capturing the message. getJavaRuntimeMajorVersion supplies the runtime tag from the java.version
 * property.
 */
package com.taltara.shell.exception;

import com.taltara.common.exception.CleverMapsException;
import com.taltara.service.md.rest.dto.MdObjectDumpDTO;
import com.taltara.shell.config.ShellContext;
import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonMappingException;

import io.sentry.Sentry;
import io.sentry.event.UserBuilder;

import jakarta.validation.ConstraintViolation;

import java.sql.SQLException;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.http.HttpStatus;
import org.springframework.util.StringUtils;

@SuppressWarnings("ConstantConditions")
public class ShellExceptionHandler {

  /**
   * These are used with matches(), so the whole version string must fit. "1.8.0_292" fits the
   * first pattern, "9" or "9.0.4" the second, and "11" or "17.0.2" the third.
   */
  private final static String JAVA_VERSION_UP_TO_EIGHT_PATTERN_STRING = "^1\\..*$";
  private final static String JAVA_VERSION_NINE_PATTERN_STRING = "^(9\\..*)|9$";
  private final static String JAVA_VERSION_FROM_TEN_PATTERN_STRING = "^(\\d\\d\\..*)|(\\d\\d)$";

  private final static Pattern javaVersionUpToEightPattern = Pattern.compile(JAVA_VERSION_UP_TO_EIGHT_PATTERN_STRING);
  private final static Pattern javaVersionNinePattern = Pattern.compile(JAVA_VERSION_NINE_PATTERN_STRING);
  private final static Pattern javaVersionFromTenPattern = Pattern.compile(JAVA_VERSION_FROM_TEN_PATTERN_STRING);

  private static final Logger logger = LoggerFactory.getLogger(ShellExceptionHandler.class);

  /**
   * Branches are tested from top to bottom and the first instanceof match wins.
   * CleverMapsShellException and any unmatched type use the plain getMessage formatter. The method
   * declares Exception because the original exception is rethrown unchanged when the context asks
   * for it.
   */
  public static void handle(Exception ex, ShellContext context) throws Exception {

    logger.warn("Handling exception={}", ex.getClass().getCanonicalName(), ex); // full stack trace
    // An empty error line separates the stack-trace warning from the message shown to the user.
    logger.error("");

    String message;

    if (ex instanceof JsonSyntaxException) {
      message = handleJsonSyntaxException((JsonSyntaxException) ex);
    } else if (ex instanceof ValidationViolationException) {
      message = handleValidationViolationException((ValidationViolationException) ex);
    } else if (ex instanceof CleverMapsShellException) {
      message = handleException(ex);
    } else if (ex instanceof CleverMapsException) {
      message = handleCleverMapsException((CleverMapsException) ex);
    } else if (ex instanceof SQLException) {
      message = handleSQLException((SQLException) ex);
    } else {
      message = handleException(ex);
    }

    logger.error(message);

    // send the exception message and stack trace to sentry, except for the excluded users
    if(context.getUserEmail() != null &&
        ! context.getUserEmail().equals("ci@shell.example") &&
        ! context.getUserEmail().equals("developer@shell.example")) {
      // Reporting runs only when the user email is known and is not one of the two excluded
      // addresses; a null email skips it.
      captureSentryEvent(context, ex, message);
    }

    // MDC.get returns null when no requestId has been put in the MDC, so null is printed in that
    // case.
    logger.error("Execution failed. Please contact support for assistance with request_id={}\n", MDC.get("requestId"));

    // rethrow exception if allowed by context
    if (context.isRethrowExceptions()) {
      // Rethrowing takes precedence over exiting. When neither flag is set, the method returns
      // normally and the shell carries on.
      throw ex;
    } else if (context.isExitOnError()) {
      System.exit(1);
    }
  }

  /**
   * A null status selects the general prefix. Any status, including a non-error code, goes through
   * the status formatter.
   */
  private static String handleCleverMapsException(CleverMapsException cleverMapsException) {
    String errorMessage = cleverMapsException.getMessage();

    if (cleverMapsException.getStatus() == null) {
      return formatGeneralCleverMapsException(errorMessage);
    } else {
      return formatStatusCodeCleverMapsException(errorMessage, cleverMapsException.getStatus());
    }
  }

  private static String formatGeneralCleverMapsException(String errorMessage) {
    StringBuilder fullMessage = new StringBuilder();
    fullMessage.append("General error=");

    // A null or blank message leaves only the prefix "General error=".
    if (StringUtils.hasText(errorMessage)) {
      fullMessage.append(errorMessage);
    }

    return fullMessage.toString();
  }

  private static String formatStatusCodeCleverMapsException(String errorMessage, HttpStatus status) {
    StringBuilder fullMessage = new StringBuilder();

    // Any status that is not 5xx is labelled a client error. For example, 404 gives "Client
    // error=404 - Not Found" followed by a newline and then the optional description.
    if (status.is5xxServerError()) {
      fullMessage.append("Server error=");
    } else {
      fullMessage.append("Client error=");
    }

    fullMessage.append(status.value()); //code
    fullMessage.append(" - ");
    fullMessage.append(status.getReasonPhrase()); //title
    fullMessage.append("\n");

    if (StringUtils.hasText(errorMessage)) {
      fullMessage.append("Error description=");
      fullMessage.append(errorMessage); //detail
    }

    return fullMessage.toString();
  }

  /**
   * Logs which file failed for the causing command, then formats the underlying Jackson exception.
   * An unknown command, or a cause that is neither a parse nor a mapping exception, throws
   * CleverMapsShellException, which leaves handle before the logging, Sentry and exit steps.
   */
  private static String handleJsonSyntaxException(JsonSyntaxException syntaxException) {
    JsonProcessingException exception = syntaxException.getOriginalException();
    String errorFileName = syntaxException.getErrorFileName();

    if (syntaxException.getCausingCommand().equals("addMetadata")) {
      logger.error("Failed to add object {}\n", errorFileName);
    } else if (syntaxException.getCausingCommand().equals("pushProject")) {
      logger.error("Failed to push object {}\n", errorFileName);
    } else if (syntaxException.getCausingCommand().equals("diff")) {
      logger.error("Failed to create a diff of object {}\n", errorFileName);
    } else {
      throw new CleverMapsShellException("Unknown JsonSyntaxException causing command=" + syntaxException.getCausingCommand() + ".");
    }

    if (exception instanceof JsonParseException) {

      return handleJsonParseException((JsonParseException) exception);

    } else if (exception instanceof JsonMappingException) {

      // A mapping exception that wraps a parse error is reported as that parse error, so the
      // message carries the parser's line and column.
      if (exception.getCause() instanceof JsonParseException) {

        return handleJsonParseException((JsonParseException) exception.getCause());

      } else {

        return handleJsonMappingException((JsonMappingException) exception);

      }
    } else {
      throw new CleverMapsShellException("Exception thrown is not a descendant of JsonProcessingException. Failed to create the error output.");
    }
  }

  private static String handleJsonParseException(JsonParseException exception) {
    StringBuilder fullMessage = new StringBuilder();

    int lineNumber = exception.getLocation().getLineNr();
    int columnNumber = exception.getLocation().getColumnNr();

    // Only the first line of Jackson's message is kept. Splitting on \r\n, \n or \r covers every
    // line-ending style.
    String detailMessage = exception.getMessage().split("\\r?\\n|\\r")[0];

    fullMessage.append("General error=");
    fullMessage.append("JSON syntax error at line: ");
    fullMessage.append(lineNumber);
    fullMessage.append(", column: ");
    fullMessage.append(columnNumber);
    fullMessage.append("\n");
    fullMessage.append("Error description=");
    fullMessage.append(simplifyDetailMessage(detailMessage));

    return fullMessage.toString();
  }

  private static String handleJsonMappingException(JsonMappingException exception) {
    // build a JSON path after getting all relevant info from exception
    StringBuilder path = new StringBuilder("$");
    // An error at the root has an empty path and prints "$ (object root)". Otherwise each
    // reference adds its field name, or its array index when it has no name, joined with dots. For
    // example, field "views", index 2 and field "name" give "$.views.2.name".
    if (exception.getPath().size() == 0) {
      path.append(" (object root)");
    } else {
      path.append(".");
      for (int i = 0; i < exception.getPath().size(); i++) {
        JsonMappingException.Reference reference = exception.getPath().get(i);
        if (reference.getFieldName() == null) {
          path.append(reference.getIndex());
        } else {
          path.append(reference.getFieldName());
        }
        if (i < exception.getPath().size() - 1) {
          path.append(".");
        }
      }
    }

    StringBuilder fullMessage = new StringBuilder();

    // The location can be null for a mapping error, so line and column are then left out and only
    // the path is shown.
    if (exception.getLocation() != null) {
      int lineNumber = exception.getLocation().getLineNr();
      int columnNumber = exception.getLocation().getColumnNr();
      fullMessage.append("General error=");
      fullMessage.append("JSON syntax error at line: ");
      fullMessage.append(lineNumber);
      fullMessage.append(", column: ");
      fullMessage.append(columnNumber);
      fullMessage.append(", path: ");
      fullMessage.append(path);
    } else {
      fullMessage.append("General error=");
      fullMessage.append("JSON syntax error at path: ");
      fullMessage.append(path);
    }
    fullMessage.append("\n");
    fullMessage.append("Error description=");

    String detailMessage = exception.getMessage().split("\\r?\\n|\\r")[0];
    fullMessage.append(simplifyDetailMessage(detailMessage));

    return fullMessage.toString();
  }

  /**
   * Steps run in order: the array-source fragment is removed first, then everything from "(for
   * class" onward is cut, then everything from "(through" onward.
   */
  private static String simplifyDetailMessage(String message) {
    // Strip extra fragment from message
    message = message.replace("(for ARRAY starting at [Source: {", "");

    // cut off the class and reference chain details
    message= message.split("\\(for class")[0];
    message= message.split("\\(through")[0];

    return message;
  }

  private static String handleValidationViolationException(ValidationViolationException exception) {
    StringBuilder fullMessage = new StringBuilder();

    // The violations are read straight from the exception's package-private fields. An empty set
    // gives an empty message. Each violation adds one line, e.g. "General error=Field 'name' of
    // object name=foo.json <constraint message>".
    Set<ConstraintViolation<MdObjectDumpDTO>> violationSet = exception.violations;
    // Line order follows the set's iteration order.
    ConstraintViolation<MdObjectDumpDTO> [] violationArray = (ConstraintViolation<MdObjectDumpDTO>[]) violationSet.toArray(new ConstraintViolation[violationSet.size()]);

    for(ConstraintViolation constraintViolation : violationArray) {
      fullMessage.append("General error=");
      fullMessage.append("Field '");
      fullMessage.append(constraintViolation.getPropertyPath());
      fullMessage.append("' of object name=");
      fullMessage.append(exception.fileName);
      fullMessage.append(" ");
      fullMessage.append(constraintViolation.getMessage());
      fullMessage.append("\n");
    }

    return fullMessage.toString();
  }

  private static String handleSQLException(SQLException exception) {
    // When the driver sets no SQL state, the text "(SQL state null)" appears.
    return "General error="  + exception.getMessage() + " (SQL state " + exception.getSQLState() + ")";
  }

  /**
   * A null message is replaced by the exception's class name. A message containing "invalid byte
   * sequence" also gets a hint about passing '--gzip false' to loadCsv or pushProject.
   */
  private static String handleException(Exception exception) {
    String message = exception.getMessage();
    String fullMessage = "General error=";

    if (exception.getMessage() != null) {
      fullMessage = fullMessage + exception.getMessage();
    } else {
      fullMessage = fullMessage + "No details are available. Exception type=" + exception.getClass().getName();
    }

    if (message != null && message.contains("invalid byte sequence")) {
      fullMessage = fullMessage + "\n\nHINT: If this error persists you can bypass by using loadCsv or pushProject with the '--gzip false' parameter.";
    }

    return fullMessage;
  }

  /**
   * The version is the third slash-separated part of the REST client's user agent; for example,
   * "a/b/1.2" gives "1.2". With fewer parts, or with no client, the version stays null and the tag
   * and extra are sent as null.
   */
  public static void captureSentryEvent(ShellContext context, Exception ex, String message) {
    String version = null;

    if (context.getCanRestClient() != null) {
      String userAgent = context.getCanRestClient().getUserAgent();
      if (userAgent.split("/").length > 2) {
        version = userAgent.split("/")[2];
      }
    }

    // Each tag and extra is set on Sentry's context before capture, so the event sent by
    // Sentry.capture(message) carries them.
    Sentry.getContext().setUser(new UserBuilder().setUsername(context.getUserEmail()).build());
    Sentry.getContext().addTag("project_id", context.getCurrentProject());
    Sentry.getContext().addTag("exception", ex.getClass().getSimpleName());
    Sentry.getContext().addTag("user", context.getUserEmail());
    Sentry.getContext().addTag("version", version);
    Sentry.getContext().addTag("running_in_docker", context.isRunningInDocker() ? "true" : "false");
    Sentry.getContext().addTag("java_runtime", getJavaRuntimeMajorVersion());

    Sentry.getContext().addExtra("server", context.getConnectedServer());
    Sentry.getContext().addExtra("project_id", context.getCurrentProject());
    Sentry.getContext().addExtra("project_title", context.getProjectTitle());
    Sentry.getContext().addExtra("user", context.getUserEmail());
    Sentry.getContext().addExtra("version", version);
    Sentry.getContext().addExtra("dump_directory", context.getDumpDirectory());
    Sentry.getContext().addExtra("open_dump", context.isOpenDump() ? "true" : "false");
    Sentry.getContext().addExtra("exit_on_error", context.isExitOnError());
    Sentry.getContext().addExtra("incompatible_version", context.isIncompatibleVersion());
    Sentry.getContext().addExtra("running_in_docker", context.isRunningInDocker());
    Sentry.getContext().addExtra("request_id", MDC.get("requestId"));
    Sentry.getContext().addExtra("exception", ex.getClass().getName());
    Sentry.getContext().addExtra("stack_trace", ex.getStackTrace());

    Sentry.capture(message);
  }

  /**
   * Returns the major version as text. It returns null when the property is missing, cannot be
   * read, or matches none of the patterns. At most one pattern can match a given string, so the
   * checks do not override one another.
   */
  private static String getJavaRuntimeMajorVersion() {
    try {
      String javaVersion  = System.getProperty("java.version");
      if(javaVersion == null) {
        return null;
      }
      String javaMajorVersion = null;

      // Handle old Java versions up to 8 // 1.7.0_181-b03
      Matcher versionUpToEightMatcher = javaVersionUpToEightPattern.matcher(javaVersion);
      if(versionUpToEightMatcher.matches()) {
        // "1.8.0_292" gives the single character after "1.", which is "8".
        javaMajorVersion = javaVersion.substring(2, 3);
      }

      // Handle 9 // 9.0.4
      Matcher versionNineMatcher = javaVersionNinePattern.matcher(javaVersion);
      if(versionNineMatcher.matches()) {
        // "9.0.4" gives "9".
        javaMajorVersion = javaVersion.substring(0, 1);
      }

      // Handle 10 and greater // versions from 10.0.1
      Matcher versionFromTenMatcher = javaVersionFromTenPattern.matcher(javaVersion);
      if(versionFromTenMatcher.matches()) {
        // "17.0.2" gives "17". Only two-digit major versions fit this pattern.
        javaMajorVersion = javaVersion.substring(0, 2);
      }

      return  javaMajorVersion;
    } catch (SecurityException securityException) {
      logger.warn("Could not retrieve java.version property. Error={} ", securityException.getMessage());
      return null;
    }
  }

}
