// Stand-in for Mojang's Brigadier CommandDispatcher: parses a command line word by word through the
// nodes the source may use, runs the last node's command, and completes the word being typed.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, source -> true, null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return root.getChild(node.getName());
    }

    /** The node reached by the whole input, or null when a word does not parse. */
    private CommandNode<S> walk(String[] words, int count, S source, Map<String, Object> arguments) {
        CommandNode<S> node = root;
        for (int i = 0; i < count; i++) {
            CommandNode<S> next = null;
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.getType() == null && child.getName().equals(words[i])) {
                    next = child;
                    break;
                }
                if (child.getType() != null) {
                    try {
                        arguments.put(child.getName(), child.getType().parse(words[i]));
                        next = child;
                        break;
                    } catch (CommandSyntaxException ignored) {
                    }
                }
            }
            if (next == null) {
                return null;
            }
            node = next;
        }
        return node;
    }

    private static String[] words(String input) {
        return input.isBlank() ? new String[0] : input.trim().split(" +");
    }

    /** True when every word matches a node the source may use and the last node runs a command. */
    public boolean canExecute(String input, S source) {
        CommandNode<S> node = walk(words(input), words(input).length, source, new HashMap<>());
        return node != null && node.getCommand() != null;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(words(input), words(input).length, source, arguments);
        if (node == null || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }

    /** Completions for the last word of a partial input (a trailing space starts a new word). */
    public Suggestions getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        String[] typed = words(input);
        boolean newWord = input.endsWith(" ") || typed.length == 0;
        int complete = newWord ? typed.length : typed.length - 1;
        String partial = newWord ? "" : typed[typed.length - 1];
        Map<String, Object> arguments = new HashMap<>();
        CommandNode<S> node = walk(typed, complete, source, arguments);
        List<String> result = new ArrayList<>();
        if (node != null) {
            for (CommandNode<S> child : node.getChildren()) {
                if (!child.canUse(source)) {
                    continue;
                }
                if (child.getType() == null && child.getName().startsWith(partial)) {
                    result.add(child.getName());
                } else if (child.getCustomSuggestions() != null) {
                    result.addAll(child.getCustomSuggestions().getSuggestions(new CommandContext<>(source, arguments),
                            new SuggestionsBuilder(partial)).join().getList());
                }
            }
        }
        return new Suggestions(result);
    }
}
