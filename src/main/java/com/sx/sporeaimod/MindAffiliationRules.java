package com.sx.sporeaimod;

import java.util.UUID;

public final class MindAffiliationRules {
    private MindAffiliationRules() {
    }

    /** A mob infected by a unit serves that unit's mind; an unaffiliated source passes on none. */
    public static UUID resolveInfectedMind(UUID sourceAffiliation) {
        return sourceAffiliation;
    }
}
