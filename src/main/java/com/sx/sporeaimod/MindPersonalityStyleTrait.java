/*
 * A named style trait with an integer strength, listed in prompt blocks.
 */
package com.sx.sporeaimod;

public record MindPersonalityStyleTrait(String name, int strength) {
}
