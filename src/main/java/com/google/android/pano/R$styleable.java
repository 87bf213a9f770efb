package com.google.android.pano;

/**
 * Attribute arrays for custom views. Pass an array to obtainStyledAttributes. The returned
 * TypedArray holds one value per array entry, in the same order. Because each array is final only
 * as a reference, its elements can still be overwritten, and every later reader would see the
 * change.
 */
public final class R$styleable {
    /**
     * Arrays with no index constants, like this one, are read by position. Its single entry sits
     * at index 0.
     */
    public static final int[] AutoScaleImageView = { 2130772004 };
    public static final int[] ConstrainedLinearLayout = { 2130772005, 2130772006 };
    /**
     * Each index constant is a position in the array that follows it. Here defaultShadow = 0 reads
     * the first entry and drawableBottom = 1 the second. Reordering the array without updating the
     * constants reads the wrong attribute.
     */
    public static final int FrameLayoutWithShadows_defaultShadow = 0;
    public static final int FrameLayoutWithShadows_drawableBottom = 1;
    public static final int[] FrameLayoutWithShadows = { 2130772007, 2130772008 };
    public static final int[] InlineKeyboard = { 2130772009, 2130772010 };
    /**
     * These indices do not follow field order. For example, playIcon = 12 reads the thirteenth
     * entry of PlaybackControllerView, and ffwRwActiveAlpha = 16 the seventeenth.
     */
    public static final int PlaybackControllerView_allowFastForward = 0;
    public static final int PlaybackControllerView_allowNext = 1;
    public static final int PlaybackControllerView_allowPause = 2;
    public static final int PlaybackControllerView_allowPlay = 3;
    public static final int PlaybackControllerView_allowPrevious = 4;
    public static final int PlaybackControllerView_allowRewind = 5;
    public static final int PlaybackControllerView_fastforwardIcon = 8;
    public static final int PlaybackControllerView_fastforwardStretchIcon = 10;
    public static final int PlaybackControllerView_ffwRwActiveAlpha = 16;
    public static final int PlaybackControllerView_ffwRwAlpha = 15;
    public static final int PlaybackControllerView_nextIcon = 6;
    public static final int PlaybackControllerView_pauseIcon = 13;
    public static final int PlaybackControllerView_playIcon = 12;
    public static final int PlaybackControllerView_prevIcon = 7;
    public static final int PlaybackControllerView_retryIcon = 14;
    public static final int PlaybackControllerView_rewindIcon = 9;
    public static final int PlaybackControllerView_rewindStretchIcon = 11;
    /**
     * Entries are kept in ascending order. The index constants above point into this array by
     * position, so inserting an entry shifts every later index.
     */
    public static final int[] PlaybackControllerView = { 2130772011, 2130772012, 2130772013, 2130772014, 2130772015,
            2130772016, 2130772017, 2130772018, 2130772019, 2130772020, 2130772021, 2130772022, 2130772023,
            2130772024, 2130772025, 2130772026, 2130772027, 2130772028 };
    public static final int[] PlaybackOverlay = { 2130772037, 2130772038, 2130772039, 2130772040 };
    public static final int[] RefcountImageView = { 2130772041 };
    /**
     * Index 0 is orientation and index 27 is trackpadNavigationTiltEnabled, matching the first and
     * last entries of the ScrollAdapterView array.
     */
    public static final int ScrollAdapterView_dragOperationMode = 11;
    public static final int ScrollAdapterView_expandedItemInAnim = 21;
    public static final int ScrollAdapterView_expandedItemOutAnim = 22;
    public static final int ScrollAdapterView_flingOperationMode = 10;
    public static final int ScrollAdapterView_gridSetting = 2;
    public static final int ScrollAdapterView_highItemTransform = 20;
    public static final int ScrollAdapterView_lerperDivisor = 13;
    public static final int ScrollAdapterView_lowItemTransform = 19;
    public static final int ScrollAdapterView_navigateInAnimationAllowed = 25;
    public static final int ScrollAdapterView_navigateOutAllowed = 23;
    public static final int ScrollAdapterView_navigateOutOfOffAxisAllowed = 24;
    public static final int ScrollAdapterView_orientation = 0;
    public static final int ScrollAdapterView_scrollCenterDrawable = 12;
    public static final int ScrollAdapterView_scrollCenterOffset = 7;
    public static final int ScrollAdapterView_scrollCenterOffsetPercent = 8;
    public static final int ScrollAdapterView_scrollCenterStrategy = 6;
    public static final int ScrollAdapterView_scrollItemAlign = 9;
    public static final int ScrollAdapterView_selectedSize = 4;
    public static final int ScrollAdapterView_selectedTakesMoreSpace = 5;
    public static final int ScrollAdapterView_space = 3;
    public static final int ScrollAdapterView_trackpadLockAxis = 18;
    public static final int ScrollAdapterView_trackpadNavigationEnabled = 26;
    public static final int ScrollAdapterView_trackpadNavigationTiltEnabled = 27;
    public static final int ScrollAdapterView_trackpadOvershootProtection = 17;
    public static final int ScrollAdapterView_trackpadSensitivityX = 15;
    public static final int ScrollAdapterView_trackpadSensitivityY = 16;
    public static final int ScrollAdapterView_trackpadThreshold = 14;
    public static final int[] ScrollAdapterView = { 2130771976, 2130771977, 2130771978, 2130771979, 2130771980,
            2130771981, 2130771982, 2130771983, 2130771984, 2130771985, 2130771986, 2130771987, 2130771988,
            2130771989, 2130771990, 2130771991, 2130771992, 2130771993, 2130771994, 2130771995, 2130771996,
            2130771997, 2130771998, 2130771999, 2130772000, 2130772001, 2130772002, 2130772003 };
    /**
     * seekAlpha = 0 and inactiveScale = 7 span all eight entries of SeekButton.
     */
    public static final int SeekButton_inactiveScale = 7;
    public static final int SeekButton_seekActiveAlpha = 1;
    public static final int SeekButton_seekAlpha = 0;
    public static final int SeekButton_seekDirection = 6;
    public static final int SeekButton_seekIcon = 2;
    public static final int SeekButton_seekStretchIcon = 3;
    public static final int SeekButton_seekTextColor = 4;
    public static final int SeekButton_seekTextSize = 5;
    public static final int[] SeekButton = { 2130772029, 2130772030, 2130772031, 2130772032, 2130772033, 2130772034,
            2130772035, 2130772036 };
    public static final int[] SteppedProgressBar = { 2130771972, 2130771973, 2130771974, 2130771975 };
    /**
     * Six entries, read at indices 0 through 5 in the order listed.
     */
    public static final int[] TextAppearanceAlias = { 16842901, 16842902, 16842903, 16842904, 16843660, 16843692 };
}
