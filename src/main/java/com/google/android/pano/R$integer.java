package com.google.android.pano;

/**
 * Integer resource IDs. Read the actual numbers with Resources.getInteger.
 */
public final class R$integer {
    public static final int action_description_min_lines = 2131296284;
    public static final int action_title_max_lines = 2131296283;
    public static final int action_title_min_lines = 2131296282;
    public static final int dialog_animation_duration = 2131296281;
}
