package com.sx.sporeaimod;

/** In the order they advance; phase n allows units up to tier n. */
public enum WarPhase {
    SKIRMISH,
    RAID,
    ASSAULT,
    SIEGE,
    CALAMITY
}
