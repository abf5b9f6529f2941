// Replacement for Brigadier's CommandDispatcher: holds the command tree, runs and completes input.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new LiteralCommandNode<>("", null);

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() { return root; }

    /** Parses the input (without a leading slash) and runs the command it reaches. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Expected whitespace", reader.getCursor());
                reader.skip();
            }
            node = step(node, reader, arguments);
        }
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command", reader.getCursor());
        return node.getCommand().run(new CommandContext<>(source, input, arguments));
    }

    /** Completions for the last, partly typed token of the input. */
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) {
        // Takes the raw string and source, unlike Brigadier, whose getCompletionSuggestions takes
        // ParseResults.
        StringReader reader = new StringReader(input);
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = root;
        try {
            while (reader.getRemaining().indexOf(' ') >= 0) {
                node = step(node, reader, arguments);
                reader.skip();
            }
            SuggestionsBuilder builder = new SuggestionsBuilder(input, reader.getCursor());
            CommandContext<S> context = new CommandContext<>(source, input, arguments);
            for (CommandNode<S> child : node.getChildren()) child.listSuggestions(context, builder);
            return builder.buildFuture();
        } catch (CommandSyntaxException e) {
            return CompletableFuture.completedFuture(new Suggestions(List.of()));
        }
    }

    /** Reads one token into the first child (literals before arguments) that takes all of it. */
    private CommandNode<S> step(CommandNode<S> node, StringReader reader, Map<String, Object> arguments)
            throws CommandSyntaxException {
        int start = reader.getCursor();
        List<CommandNode<S>> children = new ArrayList<>(node.getChildren());
        children.sort((a, b) -> Boolean.compare(!(a instanceof LiteralCommandNode), !(b instanceof LiteralCommandNode)));
        CommandSyntaxException failure = null;
        // Each child is tried with no requirement check, unlike Brigadier, which passes over nodes
        // the source cannot use.
        for (CommandNode<S> child : children) {
            try {
                child.parse(reader, arguments);
                if (!reader.canRead() || reader.peek() == ' ') return child;
                failure = new CommandSyntaxException("Expected whitespace", reader.getCursor());
            } catch (CommandSyntaxException e) {
                if (!(child instanceof LiteralCommandNode)) failure = e;
            }
            reader.setCursor(start);
            arguments.remove(child.getName());
        }
        throw failure != null ? failure : new CommandSyntaxException("Unknown or incomplete command", start);
    }
}
