package com.lorvemex.android.sdk;

import java.util.ArrayList;

import kotlin.collections.CollectionsKt;

public final class ListHelper {
    // Drops the last entry from the first path's list, then returns the second path's list.
    public static ArrayList removeLastAndGet(ConfigCodec.Path first, ConfigCodec.Path second) {
        // An empty list is left unchanged, since removeLastOrNull returns null instead of
        // throwing.
        CollectionsKt.removeLastOrNull(ConfigCodec.Path.segmentsOf(first));
        return ConfigCodec.Path.segmentsOf(second);
    }
}
