package com.sx.sporeaimod;

/** A free-form style trait of a mind's personality, such as a speech habit, with its strength. */
public record MindPersonalityStyleTrait(String name, int strength) {
}
