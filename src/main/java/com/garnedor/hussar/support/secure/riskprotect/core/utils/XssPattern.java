/*
 * Holds the regexes behind two cleaning levels. One character class is stripped at level C, and
 * checkAndReplace applies five patterns in sequence for level B. Each level deletes what it
 * matches rather than escaping it.
 */
package com.garnedor.hussar.support.secure.riskprotect.core.utils;

import java.util.regex.Pattern;

/**
 * xss清洗规则
 */
public final class XssPattern {

    /**
     * C级：删除可开启标签或脚本调用的字符
     */
    public static final Pattern DIVINE_LEVEL_PATTERN = Pattern.compile("[<>\"'()]");

    /**
     * B级：依次删除的脚本片段
     */
    private static final Pattern[] PATTERNS = {
            // script、style元素连同内容
            Pattern.compile("<(script|style)\\b[^>]*>.*?</\\1\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL),
            // 其余的script、iframe、object、embed、style标签
            Pattern.compile("</?(script|iframe|object|embed|style)\\b[^>]*>", Pattern.CASE_INSENSITIVE),
            Pattern.compile("(javascript|vbscript)\\s*:", Pattern.CASE_INSENSITIVE),
            Pattern.compile("expression\\s*\\([^)]*\\)?", Pattern.CASE_INSENSITIVE),
            // 标签内的on...=事件属性及其值
            Pattern.compile("(?<=<[^>]{0,1000})\\son\\w+\\s*=\\s*(\"[^\"]*\"|'[^']*'|[^\\s>]*)", Pattern.CASE_INSENSITIVE)
    };

    private XssPattern() {
    }

    public static String checkAndReplace(String value) {
        String result = value;
        // Order matters here. Whole script and style elements go first, so their bodies vanish
        // with their tags. The later tag pattern then only strips tags left over, and keeps any
        // text between them.
        for (Pattern pattern : PATTERNS) {
            result = pattern.matcher(result).replaceAll("");
        }
        return result;
    }
}
