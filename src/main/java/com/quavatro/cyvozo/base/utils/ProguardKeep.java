package com.quavatro.cyvozo.base.utils;

/** Marks a class whose names ProGuard keeps (models read by Gson, by reflection). */
public interface ProguardKeep {
}
