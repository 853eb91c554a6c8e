package com.sx.sporeaimod;

/** The seven personality traits of a mind, each 0..100. */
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
        return new int[]{yandere, tsundere, aloof, gentle, sharpTongue, dominant, fungalTone};
    }

    /** The traits as one prompt line, e.g. "病娇 30/100，傲娇 20/100，…". */
    public String describe() {
        int[] values = values();
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            line.append(i == 0 ? "" : "，").append(LABELS[i]).append(' ').append(values[i]).append("/100");
        }
        return line.toString();
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(100, value));
    }
}
