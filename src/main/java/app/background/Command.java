/*
 * Represents one protocol command as a type, an optional numeric id and a list of arguments, and
 * converts it to and from a single text line. The string constructor parses lines of the form
 * "#id#TYPE arg,arg", or "!id" for confirmations. serialize writes the same form back, and quote
 * and unescape keep quoted arguments reversible. Locally built commands take ids from a shared
 * static counter. The Packet methods classify each command as confirm, session, routable or
 * priority from its type and id.
 */
package app.background;

import app.support.StringUtils;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

import app.logging.Logger;

import org.joda.time.DateTime;

import app.util.ArrayUtils;

import static app.background.CommandType.*;

/**
 * High level class defining a command. Serialization and deserialization is mostly based
 * on simple string serialization. Plenty of trivial getters are defined to make data extraction simple.
 */
public class Command implements Serializable, Packet, Flagged {
    private static final long serialVersionUID = 2216L;

    /**
     * Writes Float and Double arguments with at most one decimal digit and a dot separator
     * whatever the device locale, e.g. 3.0 becomes "3" and 2.75 becomes "2.8"; DecimalFormat is
     * not thread-safe, so serialize locks on it.
     */
    private static final DecimalFormat numberFormat  = new DecimalFormat("#.#", new DecimalFormatSymbols(Locale.US));

    /**
     * Next command unique id
     */
    private static long nextId = 1;

    /**
     * Command id used for communication confirmations
     */
    private long commandId = -1;

    /**
     * Command type
     */
    private CommandType type = CommandType.UNKNOWN;

    /**
     * Command arguments
     */
    private final ArrayList<Object> args;

    private boolean flagged = false;

    private DateTime timestamp = null;

    /**
     * Parses a line such as #12#FILE_EXISTS "a,b",5 in three steps. The first space splits off the
     * argument text, giving the arguments "a,b" and "5", because a comma inside quotes is kept.
     * Then "#12#" sets the id to 12, and FILE_EXISTS is looked up by enum name. Parsed arguments
     * are always strings. Any failure, including a null input or an unknown type name, leaves the
     * type UNKNOWN and logs the input.
     */
    public Command(String input) {
        String cmdStr = input;
        args = new ArrayList<>();
        try {
            int pos = cmdStr.indexOf(' ');
            // A space at index 0 does not count, so a line starting with a space is parsed whole
            // as a type name and ends up UNKNOWN.
            if (pos > 0) {
                String argsStr = cmdStr.substring(pos + 1).trim();
                cmdStr = cmdStr.substring(0, pos).trim();

                String currentArg = "";
                boolean quoted = false;
                for (int i = 0; i < argsStr.length(); ++i) {
                    if (!quoted) {
                        if (argsStr.charAt(i) == '"') {
                            quoted = true;
                        } else if (argsStr.charAt(i) == ',') {
                            // The escaped sequences \\, \n, \r and \t are turned back into a
                            // backslash and control characters, in quoted and unquoted text alike.
                            currentArg = unescape(currentArg);
                            args.add(currentArg);
                            currentArg = "";
                        } else {
                            currentArg += argsStr.charAt(i);
                        }
                    } else {
                        if (argsStr.charAt(i) == '"') {
                            // Inside quotes a doubled quote stands for one literal quote, and a
                            // single quote closes the quoted part, so an empty "" yields an empty
                            // argument.
                            if (i + 1 != argsStr.length() && argsStr.charAt(i + 1) == '"') {
                                currentArg += "\"";
                                i += 1;
                            } else {
                                quoted = false;
                            }
                        } else {
                            currentArg += argsStr.charAt(i);
                        }
                    }
                }
                // The last argument has no trailing comma, so it is added after the loop; a line
                // ending in a comma therefore yields a final empty argument.
                args.add(unescape(currentArg));
            }

            if (cmdStr.startsWith("#")) {
                pos = cmdStr.indexOf('#', 1);
                // The id needs at least one character between the two hashes, so "##TYPE" is left
                // as is and fails the enum lookup; a non-numeric id is ignored and the id stays
                // -1.
                if (pos > 1) {
                    String cmdIdStr = cmdStr.substring(1, pos);
                    cmdStr = cmdStr.substring(pos + 1);
                    if (cmdIdStr.length() > 0) {
                        try {
                            commandId = Long.parseLong(cmdIdStr);
                        } catch (Exception ex) {
                            //ignore
                        }
                    }
                }
            }

            // Confirmations accept both "!7" and "!7!", each giving id 7; an unparsable id leaves
            // -1 while the type stays COMM_CONFIRM.
            if (cmdStr.startsWith("!")) {
                type = COMM_CONFIRM;
                String confirmIdStr;
                int posConfirm = cmdStr.indexOf('!', 1);
                if (posConfirm > 1) {
                    confirmIdStr = cmdStr.substring(1, posConfirm);
                } else {
                    confirmIdStr = cmdStr.substring(1);
                }
                if (confirmIdStr.length() > 0) {
                    try {
                        commandId = Long.parseLong(confirmIdStr);
                    } catch (Exception ex) {
                        //ignore
                    }
                }
            } else {
                // Two wire names differ from the enum: "K!LL" maps to KILL and "xD" to WELCOME.
                // Every other name must match a constant exactly, case included.
                type = cmdStr.equals("K!LL") ? KILL :
                        cmdStr.equals("xD") ? WELCOME :
                                Enum.valueOf(CommandType.class, cmdStr);
            }
        } catch (Exception ex) {
            type = UNKNOWN;
            Logger.error("Command",String.format("Error parsing input: '%s'", input), ex);
        }
    }

    /**
     * Builds a confirmation for a received command id, which serialize writes as "!id".
     */
    public Command(Long commandId) {
        type = COMM_CONFIRM;
        args = new ArrayList<>();
        this.commandId = commandId;
    }

    /**
     * Each locally built command draws a fresh positive id, even a session command that never
     * writes it; a null varargs array gives no arguments.
     */
    public Command(CommandType type, Object... args) {
        this.commandId = nextId();
        this.type = type;
        this.args = args != null ? ArrayUtils.toArrayList(args) : new ArrayList<>();
    }

    public boolean isAuthCommand() {
        return type == KEY ||
                type == RECONNECT ||
                type == RECLAIM ||
                type == LOGIN;
    }

    /**
     * Session commands are sent without an id prefix and are never routable.
     */
    private boolean isSessionCommand() {
        return type == KEY ||
                type == WELCOME ||
                type == RECONNECT ||
                type == LOGIN ||
                type == RECLAIM ||
                type == BEGINSESSION ||
                type == FEATURE ||
                type == PING ||
                type == PONG;
    }

    /**
     * Synchronized so concurrent constructors never share an id; the counter wraps back to 1
     * before overflowing, which keeps ids positive as isRoutable requires.
     */
    private static synchronized long nextId() {
        if (nextId == Long.MAX_VALUE) {
            nextId = 1;
        }
        return nextId++;
    }

    /**
     * Must stay the inverse of the parser in the constructor: quotes are doubled, and backslashes
     * and control characters are escaped.
     */
    private String quote(String input) {
        if (input == null)
            return null;

        // Backslashes are escaped first, because escaping them later would double the backslashes
        // added for \n, \r and \t; e.g. a"b becomes a""b before the outer quotes are added.
        String output = input.
                replace("\\", "\\\\").
                replace("\"", "\"\"").
                replace("\n", "\\n").
                replace("\r", "\\r").
                replace("\t", "\\t");
        return "\"" + output + "\"";
    }

    /**
     * Reads the escapes that quote() writes from left to right, so an escaped backslash never
     * starts another sequence. A backslash before any other character stays as it is.
     */
    private static String unescape(String input) {
        StringBuilder output = new StringBuilder();
        for (int i = 0; i < input.length(); ++i) {
            // Finds the character after a backslash among the escape letters and appends the
            // character at the same index of the replacement set, so \t becomes a tab; a trailing
            // backslash has no next character and is copied.
            int escape = i + 1 < input.length() && input.charAt(i) == '\\' ? "\\nrt".indexOf(input.charAt(i + 1)) : -1;
            if (escape >= 0) {
                output.append("\\\n\r\t".charAt(escape));
                ++i;
            } else {
                output.append(input.charAt(i));
            }
        }
        return output.toString();
    }

    @Override
    public DateTime getTimestamp() {
        return timestamp;
    }

    @Override
    public String serialize(boolean writeCommandId) {
        // RAW commands send their first argument verbatim, with no type or id, or an empty line
        // when they have no arguments.
        if (type == CommandType.RAW) {
            if (args.size() == 0)
                return "";
            return args.get(0).toString();
        } else if (type == CommandType.COMM_CONFIRM) {
            return String.format(Locale.US, "!%d", commandId);
        } else {
            String typeStr = type == CommandType.KILL ? "K!LL" : type.name();
            String commandIdStr = "";
            // The "#id#" prefix appears only when requested, when the id is not negative and when
            // the type is not a session command, so parsed commands without an id (-1) never get
            // one.
            if (writeCommandId && commandId >= 0 && !isSessionCommand())
                commandIdStr = String.format(Locale.US, "#%d#", commandId);

            if (args == null || args.size() == 0) {
                return String.format("%s%s", commandIdStr, typeStr);
            } else {
                return String.format("%s%s %s", commandIdStr, typeStr,
                        ArrayUtils.join(ArrayUtils.map(args, arg -> {
                            if (arg == null) {
                                // A null argument is written as an empty quoted string and is read
                                // back as "", not as null.
                                return "\"\"";
                            } else if (arg instanceof Integer || arg instanceof Long) {
                                // Integer and Long values are written bare, while anything that is
                                // not a Float or Double is quoted, so parsing returns all of them
                                // as strings.
                                return arg.toString();
                            } else if (arg instanceof Float || arg instanceof Double) {
                                synchronized (numberFormat) {
                                    return numberFormat.format(((Number) arg).doubleValue());
                                }
                            } else {
                                return quote(arg.toString());
                            }
                        }), ","));
            }
        }
    }

    @Override
    public void setTimestamp(DateTime timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public boolean isFlagged() {
        return flagged;
    }

    @Override
    public boolean isRoutable() {
        // Commands parsed without an id hold -1 and are therefore not routable.
        return type != COMM_CONFIRM && !isSessionCommand() && getId() > 0;
    }

    @Override
    public boolean isPriority() {
        return type == BITMAPDATA_INIT ||
               type == BITMAPDATA ||
               type == BITMAPDATA64 ||
               type == BITMAPDATA_DONE ||
               type == DIR_EXISTS ||
               type == DIR_CREATE ||
               type == FILE_APP_PATH ||
               type == FILEDATA_GET ||
               type == FILEDATA_GET_BG ||
               type == FILE_EXISTS ||
               type == FILEDATA_SIZE ||
               type == FILE_DELETE ||
               type == FILEDATA_INIT ||
               type == FILEDATA ||
               type == FILEDATA64 ||
               type == FILEDATA_DONE ||
               type == MESSAGEBEEP ||
               type == PLAYSOUND ||
               type == PLAYSOUNDSYNC ||
               type == INTERNAL_FILEDATA_SEND_BG ||
               type == FEATURE ||
               type == PING ||
               type == PONG;
    }

    @Override
    public boolean isConfirm() {
        return getType() == COMM_CONFIRM;
    }

    @Override
    public long getId() {
        return commandId;
    }

    /**
     * Returns 0 when the index is past the end. On a parse failure it logs and retries with
     * StringUtils.parseIntPrefix, and it returns 0 if that also fails.
     */
    public int getInt(int i) {
        try {
            if (i < args.size())
                return Integer.parseInt(args.get(i).toString().trim());
        } catch (Exception e) {
            Logger.log("Command",e.toString());
            try {
                if (i < args.size())
                    return StringUtils.parseIntPrefix(args.get(i).toString().trim());
            } catch (Exception e2) {
                Logger.log("Command",e2.toString());
            }
        }
        return 0;
    }

    /**
     * Same fallback chain as getInt, using long parsing.
     */
    public long getLong(int i) {
        try {
            if (i < args.size())
                return Long.parseLong(args.get(i).toString().trim());
        } catch (Exception e) {
            Logger.log("Command",e.toString());
            try {
                if (i < args.size())
                    return StringUtils.parseLongPrefix(args.get(i).toString().trim());
            } catch (Exception e2) {
                Logger.log("Command",e2.toString());
            }
        }
        return 0;
    }

    public String getString(int i) {
        // A missing argument reads as an empty string instead of throwing.
        if (i < args.size()) {
            return args.get(i).toString();
        }
        return "";
    }

    public int getArgCount() {
        return args == null ? 0 : args.size();
    }

    public CommandType getType() {
        return type;
    }

    public void setFlagged(boolean flagged) {
        this.flagged = flagged;
    }

    @Override
    public String toString() {
        // Uses the full wire form, with the id prefix wherever serialize allows it.
        return serialize(true);
    }
}
