/*
 * An ImageView whose icon, scaled to the action bar height, slides along a track vector away from
 * a start point and back as a factor runs from 0 to 1. The show and start-hide thresholds come
 * from resource fractions.
 */
package net.soldarix.braincards;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

public class DeletionHintView extends ImageView {
				
    /**
     * Scratch vector reused by slide to avoid an allocation per frame.
     */
    private Vector endPoint_ = new Vector();
    private Vector point_;
    private Vector track_;
    private float showOn_;
    private float hideOn_;
    private float iconHeight_;
    private float iconWidth_;
    
	public DeletionHintView(Context context) {
		super(context);
		setIcon(getResources().getDrawable(R.drawable.dh_icon));
		showOn_ = getResources().getFraction(R.fraction.dh_show, 1, 1);
		hideOn_ = getResources().getFraction(R.fraction.dh_start_hide, 1, 1);
	}
	
	public void setPoint(Vector point) {
		point_ = point;
		setX(point.x);
		setY(point.y);
	}
	
	public void setTrack(Vector vector) {
		track_ = vector;
	}
	
	/**
	 * Needs setPoint and setTrack first. From 0 to showOn_ the icon moves from point_ toward
	 * point_ plus track_, and from hideOn_ to 1 it moves back. Between the thresholds, and outside
	 * 0..1, it stays where it is. With showOn_ 0.25, a factor of 0.125 puts it halfway along the
	 * track.
	 */
	public void slide(float factor) {
		if (factor >= 0 && factor <= showOn_) {
			endPoint_.assign(track_).mul(factor / showOn_).add(point_);
			setX(endPoint_.x);
			setY(endPoint_.y);
		} else if (factor >= hideOn_ && factor <= 1) {
			endPoint_.assign(track_).mul((1 - factor) / (1 - hideOn_)).add(point_);
			setX(endPoint_.x);
			setY(endPoint_.y);
		}
	}
	public float getIconHeight() {
		return iconHeight_;
	}
	public float getIconWidth() {
		return iconWidth_;
	}
	private void setIcon(Drawable icon) {
		Bitmap iconSource = ((BitmapDrawable)icon).getBitmap();
		// Scales by action bar height over bitmap height, which keeps the aspect ratio: a 96 px
		// tall icon and a 48 px bar give 0.5.
		double factor = (double)BraincardsContext.instance.getActionBarHeight() / iconSource.getHeight();
		Bitmap iconResized = Bitmap.createScaledBitmap(iconSource, (int)(iconSource.getWidth() * factor), (int)(iconSource.getHeight() * factor), false);

		iconHeight_ = iconResized.getHeight();
		iconWidth_ = iconResized.getWidth();

		setImageDrawable(new BitmapDrawable(this.getResources(), iconResized));
	}
}
