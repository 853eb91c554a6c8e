/*
 * Seven personality trait scores, each clamped to 0-100 when the record is built, plus a default
 * profile and display labels in component order.
 */
package com.sx.sporeaimod;

public record MindPersonalityProfile(int yandere, int tsundere, int aloof, int gentle, int sharpTongue, int dominant,
        int fungalTone) {
    public static final MindPersonalityProfile DEFAULT = new MindPersonalityProfile(30, 40, 30, 50, 40, 60, 70);
    static final String[] LABELS = {"病娇", "傲娇", "高冷", "温柔", "毒舌", "强势", "真菌语调"};

    public MindPersonalityProfile {
        yandere = clamp(yandere);
        tsundere = clamp(tsundere);
        aloof = clamp(aloof);
        gentle = clamp(gentle);
        sharpTongue = clamp(sharpTongue);
        dominant = clamp(dominant);
        fungalTone = clamp(fungalTone);
    }

    int[] values() {
        // Returns a new array in the same order as LABELS, so callers can pair the two by index.
        return new int[]{yandere, tsundere, aloof, gentle, sharpTongue, dominant, fungalTone};
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
