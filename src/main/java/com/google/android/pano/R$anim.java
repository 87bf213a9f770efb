package com.google.android.pano;

/**
 * Animation resource IDs, passed to calls such as AnimationUtils.loadAnimation or
 * overridePendingTransition.
 */
public final class R$anim {
    public static final int fade_out = 2130968578;
    public static final int fragment_slide_left_in = 2130968579;
    public static final int fragment_slide_left_out = 2130968581;
    public static final int fragment_slide_right_in = 2130968583;
    public static final int fragment_slide_right_out = 2130968585;
    public static final int hard_cut_in = 2130968587;
}
