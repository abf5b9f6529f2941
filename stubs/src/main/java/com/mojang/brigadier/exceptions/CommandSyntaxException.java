// Replacement for Brigadier's CommandSyntaxException: input that does not parse.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final int cursor;

    public CommandSyntaxException(Message message, int cursor) {
        // Always appends the position; Brigadier adds it only when the input is known.
        super(message.getString() + " at position " + cursor, null, false, false);
        this.message = message;
        this.cursor = cursor;
    }

    public CommandSyntaxException(String message, int cursor) {
        this(() -> message, cursor);
    }

    public Message getRawMessage() { return message; }
    public int getCursor() { return cursor; }
}
