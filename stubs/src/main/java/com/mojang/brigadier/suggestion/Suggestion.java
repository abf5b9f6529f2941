// Replacement for Brigadier's Suggestion: one completion with an optional tooltip.
package com.mojang.brigadier.suggestion;

import com.mojang.brigadier.Message;

public record Suggestion(int start, String text, Message tooltip) {
    public String getText() { return text; }
    public Message getTooltip() { return tooltip; }
}
