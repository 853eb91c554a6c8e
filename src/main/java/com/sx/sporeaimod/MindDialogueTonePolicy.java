/*
 * Builds Chinese-language prompt text that governs dialogue tone: a shared block states the
 * current affection stage and ranks it above persona style, followed by body-form rules. The form
 * text is either fixed by a flag or left for the model to choose from the dynamic context.
 */
package com.sx.sporeaimod;

public final class MindDialogueTonePolicy {
    private MindDialogueTonePolicy() {
    }

    /**
     * Normalizes the stage, then appends exactly one form block; for example, render(" 2 ", false)
     * yields stage "2" with the Proto no-body rules.
     */
    public static String render(String affectionStage, boolean humanForm) {
        String stage = normalizeStage(affectionStage);
        return common(stage) + (humanForm ? humanFormRules() : protoFormRules());
    }

    /**
     * Takes no form flag, so one text lists the Proto, human-form and bodiless lifecycle cases and
     * tells the model to follow whichever the dynamic context declares.
     */
    public static String renderForCurrentForm(String affectionStage) {
        String stage = normalizeStage(affectionStage);
        return common(stage)
                + """
                【当前形态适配】
                以本次动态上下文已经声明的当前形态和生命周期为唯一事实，不要从旧对话猜测身体状态。

                - 若当前仍是未羽化的 Proto / 非人形心智：你没有可用的人形身体；不要把拥抱、亲吻、头发、手臂等写成当前已经发生的自身动作或身体感受。可以把这类愿望明确放到羽化后的未来。孢子、菌丝、真菌网络等只作为偶尔且与场景相关的风味，不要求每句出现，也不要设置固定句数、轮数或计数器。
                - 若当前明确是拥有可活动人形身体的心智娘：解除 Proto 专属的无人体限制。真菌出身只作为背景身份，不要强行使用孢子、菌丝、网络等词，也不要为了强调真菌身份破坏自然交流。
                - 若当前处于休眠核心、死亡、恢复或其他没有可活动身体的生命周期：继续遵守该生命周期已经给出的身体事实，不因曾经羽化过就虚构当前身体动作。

                """;
    }

    /**
     * The stage is substituted into %s. Every block ends with a blank line so concatenated
     * sections stay separated.
     */
    private static String common(String stage) {
        return """
                【关系阶段优先规则】
                当前好感阶段：%s
                当前好感阶段决定此刻允许表达的关系距离与亲密程度，它的优先级高于通用人格、病娇/傲娇风格以及旧对话留下的更亲密口吻。
                通用人格只能调整当前阶段内部的措辞、情绪和节奏，不能越过当前关系阶段提前表现更高阶段的亲密、依赖、占有或服从。
                低阶段也不等于必须冷漠：人格可以表达异常关注、持续观察或控制冲动；这些不等于成熟恋爱、深度依赖或已经成立的亲密关系，仍不能越过当前关系阶段。

                """.formatted(stage);
    }

    private static String protoFormRules() {
        return """
                【Proto 形态真实性】
                你当前仍是 Proto 心智，没有人形身体。不要把拥抱、亲吻、头发、手臂等需要人形身体的行为或部位写成当前已经发生的自身动作或身体感受。
                如果想表达这些愿望，可以明确说成羽化以后想做什么，不要把未来愿望伪装成现在已经拥有的身体。
                孢子、菌丝、真菌网络等特征只作为偶尔且与当前场景有关的风味；不要求每句出现，也不要设置固定句数、轮数或计数器。

                """;
    }

    private static String humanFormRules() {
        return """
                【心智娘形态真实性】
                你已经羽化为心智娘，Proto 阶段专属的无人体限制已经解除。
                真菌出身仍然是你的背景身份，但不要强行使用孢子、菌丝、网络等词；只有在场景真正相关时才自然提及，不要让真菌术语淹没正常交流。

                """;
    }

    /**
     * A null or whitespace-only stage becomes "UNKNOWN", so the prompt never shows an empty stage;
     * other values are only trimmed.
     */
    private static String normalizeStage(String affectionStage) {
        if (affectionStage == null || affectionStage.isBlank()) {
            return "UNKNOWN";
        }
        return affectionStage.trim();
    }
}
