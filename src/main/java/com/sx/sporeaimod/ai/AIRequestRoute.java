package com.sx.sporeaimod.ai;

public enum AIRequestRoute {
    DIALOGUE,
    ACTION,
    META
}
