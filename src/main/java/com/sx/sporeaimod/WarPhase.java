package com.sx.sporeaimod;

public enum WarPhase {
    SKIRMISH, RAID, ASSAULT, SIEGE, CALAMITY
}
