package com.sx.sporeaimod;

/**
 * Phases of a war campaign, in the order they advance. Phase n allows units up to tier n.
 */
public enum WarPhase {
    SKIRMISH,
    RAID,
    ASSAULT,
    SIEGE,
    CALAMITY
}
