/*
 * Defines fixed light and dark palettes and the palette in use, current, that UI code reads colors
 * from.
 */
package com.elrino.android;

import androidx.compose.ui.graphics.ColorKt;

import unnamed.ColorPresets;

public final class Palettes {
    /**
     * Light palette, with a false first flag. Its colors are fixed ARGB values except one library
     * surface preset.
     */
    static final Pal LightPal = new Pal(false, ColorKt.Color(4294375928L), ColorPresets.surface, ColorKt.Color(4294047476L), ColorKt.Color(4279114518L), ColorKt.Color(4284247398L), ColorKt.Color(4287667608L), ColorKt.Color(4292929765L), ColorKt.Color(4279680371L), ColorKt.Color(4278946906L), ColorKt.Color(4283424918L), ColorKt.Color(4278946906L), ColorKt.Color(4291426017L), ColorKt.Color(4294029105L), ColorKt.Color(4293217604L), ColorKt.Color(4281828836L));
    /**
     * Dark palette in the same argument order, with a true first flag.
     */
    static final Pal DarkPal = new Pal(true, ColorKt.Color(4278915600L), ColorKt.Color(4279640092L), ColorKt.Color(4280035363L), ColorKt.Color(4293719280L), ColorKt.Color(4288918701L), ColorKt.Color(4285760381L), ColorKt.Color(4280759343L), ColorKt.Color(4280405378L), ColorKt.Color(4284146083L), ColorKt.Color(4285262507L), ColorKt.Color(4278872901L), ColorKt.Color(4279647278L), ColorKt.Color(4294623050L), ColorKt.Color(4294075997L), ColorKt.Color(4284523506L));
    // Palette currently in use
    static Pal current = LightPal;
}
