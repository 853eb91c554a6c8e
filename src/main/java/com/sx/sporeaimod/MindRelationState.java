package com.sx.sporeaimod;

/**
 * The stage of the relation between two minds. NEUTRAL to CONFLICT follow the pair's tension;
 * TRUCE follows a CONFLICT that went quiet.
 */
public enum MindRelationState {
    NEUTRAL,
    UNEASY,
    HOSTILE,
    CONFLICT,
    TRUCE
}
