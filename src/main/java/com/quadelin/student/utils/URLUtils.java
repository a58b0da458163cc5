package com.quadelin.student.utils;

import org.jetbrains.annotations.Nullable;

public class URLUtils {
    @Nullable
    public static String normalizeURLHttp(@Nullable String url) {
        return (url != null && !url.startsWith("http")) ? ("http://" + url) : url;
    }
}
