// Stand-in for Mojang's Brigadier Suggestions: the completions for the word being typed.
package com.mojang.brigadier.suggestion;

import java.util.List;

public record Suggestions(List<String> getList) {
}
