package com.sx.sporeaimod.ai;

import java.util.Set;

/**
 * Finds the persona blocks of an original prompt, so a speech rewrite keeps the mind's voice.
 */
public final class MindSpeechRewriteContext {
    /** Heading of the personality block in the prompts HivemindAIController writes. */
    public static final String PERSONALITY_HEADING = "【人格设定】";
    /** The block headings MindDialogueTonePolicy renders. */
    private static final Set<String> TONE_HEADINGS = Set.of(
            "【关系阶段优先规则】", "【Proto 形态真实性】", "【心智娘形态真实性】", "【当前形态适配】");

    private MindSpeechRewriteContext() {
    }

    /**
     * A block runs from its heading line to the next line that starts with 【. The kept blocks stay
     * in prompt order; null or a prompt without them gives "".
     */
    public static String extract(String originalPrompt) {
        if (originalPrompt == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean keep = false;
        for (String line : originalPrompt.split("\n", -1)) {
            String trimmed = line.trim();
            if (trimmed.startsWith("【")) {
                int end = trimmed.indexOf('】');
                String heading = end < 0 ? trimmed : trimmed.substring(0, end + 1);
                keep = heading.equals(PERSONALITY_HEADING) || TONE_HEADINGS.contains(heading);
            }
            if (keep) {
                out.append(line).append('\n');
            }
        }
        return out.toString().strip();
    }
}
