package com.sx.sporeaimod.ai;

import java.util.Set;

public final class MindSpeechRewriteContext {
    private static final Set<String> PERSONA_HEADINGS = Set.of("【人格设定】",
            "【关系阶段优先规则】", "【Proto 形态真实性】", "【心智娘形态真实性】", "【当前形态适配】");

    private MindSpeechRewriteContext() {
    }

    public static String extract(String originalPrompt) {
        if (originalPrompt == null) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        boolean keep = false;
        for (String line : originalPrompt.split("\n")) {
            String trimmed = line.trim();
            if (trimmed.startsWith("【")) {
                keep = PERSONA_HEADINGS.contains(trimmed.substring(0, trimmed.indexOf('】') + 1));
            }
            if (keep) {
                out.append(line).append('\n');
            }
        }
        return out.toString().strip();
    }
}
