/*
 * Lists the stages a relation between two minds can be in, from neutral through conflict to truce.
 */
package com.sx.sporeaimod;

public enum MindRelationState {
    NEUTRAL,
    UNEASY,
    HOSTILE,
    CONFLICT,
    TRUCE
}
