// Stand-in for Brigadier's CommandSyntaxException: a command error, saying where in the line it was found.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    /** An error with no place in the line (e.g. found when the command runs). */
    public CommandSyntaxException(String message) {
        super(message);
    }

    /** An error found where the reader stands: the message ends with the rest of the line from there. */
    public static CommandSyntaxException at(String message, StringReader reader) {
        String rest = reader.getRemaining();
        return new CommandSyntaxException(message + (rest.isEmpty() ? " (at the end of the line)" : " (at \"" + rest + "\")"));
    }
}
