/*
 * Defines fixed light and dark palettes and the mutable palette C that UI code reads colors from.
 */
package com.elrino.android;

import unnamed.ColorPresets;
import unnamed.ColorValues;

public final class MainActivityKt {
    /**
     * Light palette, with a false first flag. Its colors are fixed ARGB values except one library
     * surface preset.
     */
    static final Pal LightPal = new Pal(false, ColorValues.fromArgb(4294375928L), ColorPresets.surface, ColorValues.fromArgb(4294047476L), ColorValues.fromArgb(4279114518L), ColorValues.fromArgb(4284247398L), ColorValues.fromArgb(4287667608L), ColorValues.fromArgb(4292929765L), ColorValues.fromArgb(4279680371L), ColorValues.fromArgb(4278946906L), ColorValues.fromArgb(4283424918L), ColorValues.fromArgb(4278946906L), ColorValues.fromArgb(4291426017L), ColorValues.fromArgb(4294029105L), ColorValues.fromArgb(4293217604L), ColorValues.fromArgb(4281828836L), null);
    /**
     * Dark palette in the same argument order, with a true first flag.
     */
    static final Pal DarkPal = new Pal(true, ColorValues.fromArgb(4278915600L), ColorValues.fromArgb(4279640092L), ColorValues.fromArgb(4280035363L), ColorValues.fromArgb(4293719280L), ColorValues.fromArgb(4288918701L), ColorValues.fromArgb(4285760381L), ColorValues.fromArgb(4280759343L), ColorValues.fromArgb(4280405378L), ColorValues.fromArgb(4284146083L), ColorValues.fromArgb(4285262507L), ColorValues.fromArgb(4278872901L), ColorValues.fromArgb(4279647278L), ColorValues.fromArgb(4294623050L), ColorValues.fromArgb(4294075997L), ColorValues.fromArgb(4284523506L), null);
    // Palette currently in use
    static Pal C = LightPal;
}
