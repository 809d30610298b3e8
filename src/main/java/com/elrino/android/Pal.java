/*
 * Holds one immutable set of theme colours together with a dark flag. The constructor stores each
 * value as given, and each getter returns its stored value. Only getGradient derives anything: on
 * each call it builds a new gradient fill from three of the stored colours.
 */
package com.elrino.android;

import java.util.List;

import kotlin.collections.CollectionsKt;

import unnamed.ColorValue;
import unnamed.Fill;
import unnamed.GradientFill;

// Theme colour palette; each colour is a packed 64-bit colour value.
final class Pal {
    /**
     * Stored as given; nothing in this class derives colours from it.
     */
    private final boolean dark;
    private final long canvas;
    private final long card;
    private final long inner;
    private final long ink, ink2, ink3, hairline;
    private final long accent, accentDeep, accentBright, gradientDeep;
    private final long mint, warning, danger, info;

    /**
     * There are sixteen positional parameters, in the same order as the fields. Fifteen of them
     * are longs, so swapping two arguments still compiles but swaps those colours.
     */
    Pal(boolean dark, long canvas, long card, long inner,
        long ink, long ink2, long ink3, long hairline,
        long accent, long accentDeep, long accentBright, long gradientDeep,
        long mint, long warning, long danger, long info) {
        this.dark = dark; this.canvas = canvas; this.card = card; this.inner = inner;
        this.ink = ink; this.ink2 = ink2; this.ink3 = ink3; this.hairline = hairline;
        this.accent = accent; this.accentDeep = accentDeep; this.accentBright = accentBright;
        this.gradientDeep = gradientDeep; this.mint = mint; this.warning = warning;
        this.danger = danger; this.info = info;
    }

    public final long getAccent() {
        return this.accent;
    }

    public final long getAccentBright() {
        return this.accentBright;
    }

    public final long getAccentDeep() {
        return this.accentDeep;
    }

    public final long getCanvas() {
        return this.canvas;
    }

    public final long getCard() {
        return this.card;
    }

    public final long getDanger() {
        return this.danger;
    }

    public final boolean getDark() {
        return this.dark;
    }

    /**
     * A new stop list and fill are created on each call. The stop order is accentBright, then
     * accent, then gradientDeep. The two long arguments are passed through as literal values and
     * do not depend on this palette.
     */
    public final Fill getGradient() {
        List<ColorValue> stops = CollectionsKt.listOf(new ColorValue(this.accentBright), new ColorValue(this.accent), new ColorValue(this.gradientDeep));
        return new GradientFill(stops, 0L, 9187343241974906880L);
    }

    public final long getGradientDeep() {
        return this.gradientDeep;
    }

    public final long getHairline() {
        return this.hairline;
    }

    public final long getInfo() {
        return this.info;
    }

    public final long getInk() {
        return this.ink;
    }

    public final long getInk2() {
        return this.ink2;
    }

    public final long getInk3() {
        return this.ink3;
    }

    public final long getInner() {
        return this.inner;
    }

    public final long getMint() {
        return this.mint;
    }

    public final long getWarning() {
        return this.warning;
    }
}
