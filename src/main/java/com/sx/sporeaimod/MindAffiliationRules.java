/*
 * Infected entities join their infection source's mind, passed through unchanged.
 */
package com.sx.sporeaimod;

import java.util.UUID;

public final class MindAffiliationRules {
    private MindAffiliationRules() {
    }

    public static UUID resolveInfectedMind(UUID sourceAffiliation) {
        return sourceAffiliation;
    }
}
