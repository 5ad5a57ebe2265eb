// Stand-in for the platform's regex utilities, which no registry serves: only the members this library calls.
package com.garnedor.hussar.platform.core.utils.regex;

import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class RegexUtil {

    private RegexUtil() {
    }

    public static boolean contains(Pattern pattern, CharSequence content) {
        return pattern.matcher(content).find();
    }

    /**
     * 每个匹配替换为replaceFun对其返回的字符串
     */
    public static String replaceAll(CharSequence content, Pattern pattern, Function<Matcher, String> replaceFun) {
        Matcher matcher = pattern.matcher(content);
        StringBuffer sb = new StringBuffer();
        while (matcher.find()) {
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replaceFun.apply(matcher)));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
