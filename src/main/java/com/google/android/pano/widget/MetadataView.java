/*
 * Shows a media item's title, album, artist and optional artwork in an inflated layout. The
 * constructor calls initDefaults, initFromAttributes (only when attributes exist) and setupViews
 * in that order, so subclasses can override them to fill the view fields. setMetadata stores the
 * holder and art flag, then posts mMetadataUpdater to mHandler, which later applies them to the
 * child views.
 */
package com.google.android.pano.widget;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.pano.R;

public class MetadataView extends FrameLayout {
  /**
   * Class to hold information about a piece of playing media.
   */
  public static class MetadataHolder {
    public String title;
    public String album;
    public String artist;
    public Bitmap artwork;
    /**
     * Text fields match by content with null and empty treated alike, but artwork matches only
     * when both refer to the same Bitmap object.
     */
    @Override public boolean equals(Object that) {
      if (!(that instanceof MetadataHolder)) return false;
      MetadataHolder o = (MetadataHolder) that;
      return TextUtils.equals(title, o.title) && TextUtils.equals(album, o.album)
          && TextUtils.equals(artist, o.artist) && artwork == o.artwork;
    }
  }

  protected Resources mRes;
  protected MetadataHolder mMetadata;
  protected boolean mUseArt;
  protected TextView mTitle;
  protected TextView mAlbum;
  protected TextView mArtist;
  protected ImageView mArt;

  public MetadataView(Context context, AttributeSet attrs) {
    super(context, attrs);
    mRes = context.getResources();

    initDefaults();
    if (attrs != null) { initFromAttributes(context, attrs); }
    setupViews();

    setMetadata(null, false); // make sure Views are in a consistent hidden state
  }

  public boolean setMetadata(MetadataHolder metadata, boolean useArt) {
    if (mMetadata != null) {
      // Skips the update when nothing changed; a null current holder always falls through, so
      // repeated null calls repost the updater each time.
      if (mMetadata.equals(metadata) && mUseArt == useArt) {
        return true;
      }
    }

    // Returns false only when clearing; the unchanged case above always returns true because its
    // holder is non-null.
    boolean retval = metadata != null;

    mMetadata = metadata;
    mUseArt = useArt;
    mHandler.post(mMetadataUpdater);

    return retval;
  }

  protected void initDefaults() {}

  protected void initFromAttributes(Context context, AttributeSet attrs) {}

  protected void setupViews() {
    LayoutInflater.from(getContext()).inflate(R.layout.default_metadata_view, this, true);

    mTitle = (TextView) findViewById(R.id.title);
    mAlbum = (TextView) findViewById(R.id.album);
    mArtist = (TextView) findViewById(R.id.artist);
    mArt = (ImageView) findViewById(R.id.art);
  }

  /**
   * Field initializers run before the constructor body, so both fields exist when the constructor
   * calls setMetadata.
   */
  protected Handler mHandler = new Handler();
  protected Runnable mMetadataUpdater = new Runnable() {
    @Override public void run() {
      // INVISIBLE rather than GONE keeps the view's layout space while empty.
      setVisibility(mMetadata == null ? INVISIBLE : VISIBLE);
      if (mMetadata == null) return;

      mTitle.setVisibility(TextUtils.isEmpty(mMetadata.title) ? GONE : VISIBLE);
      mTitle.setText(mMetadata.title);

      mArtist.setVisibility(TextUtils.isEmpty(mMetadata.artist) ? GONE : VISIBLE);
      mArtist.setText(mMetadata.artist);

      mAlbum.setVisibility(TextUtils.isEmpty(mMetadata.album) ? GONE : VISIBLE);
      mAlbum.setText(mMetadata.album);

      // Artwork shows only when the caller asked for art and a bitmap exists.
      mArt.setVisibility(!mUseArt || (mMetadata.artwork == null) ? GONE : VISIBLE);
      mArt.setImageBitmap(mMetadata.artwork);
    }
  };
}
