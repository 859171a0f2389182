/*
 * A grid adapter over one bucket's images that keeps three things in step on each pick and unpick:
 * the paths in Bimp.drr, the thumbnails in Bimp.bmp and the child views of the strip LinearLayout.
 * A tap on a cell toggles its image. Once ActivityChooseImage.image_count pictures are picked, a
 * tap on an unpicked image sends empty message 0 to the handler instead. After every change the
 * grid is redrawn and the new count is reported through TextCallback.
 */
package com.example.testpic;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.melmenia.feimi.R;

import java.io.IOException;
import java.util.List;

/**
 * The images of one bucket: a tap picks the image into Bimp.drr (its thumbnail into the strip),
 * another tap unpicks it.
 */
public class ChooseImageGridAdapter extends BaseAdapter {
	/**
	 * Receives Bimp.drr's size after every pick or unpick.
	 */
	public interface TextCallback {
		public void onListen(int count);
	}

	private Activity act;
	private List<ImageItem> dataList;
	/**
	 * Gets message 0 when a pick is refused because the limit has been reached.
	 */
	private Handler mHandler;
	/**
	 * The strip of picked thumbnails. Each child's close button carries a CloseImageTag, and
	 * unpick relies on finding it.
	 */
	private LinearLayout mLinearLayout;
	private TextCallback textcallback = null;

	public ChooseImageGridAdapter(Activity act, List<ImageItem> list, Handler mHandler, LinearLayout linearLayout) {
		this.act = act;
		this.dataList = list;
		this.mHandler = mHandler;
		this.mLinearLayout = linearLayout;
	}

	public void setTextCallback(TextCallback listener) {
		textcallback = listener;
	}

	@Override
	public int getCount() {
		// A null list gives an empty grid instead of an exception.
		return dataList == null ? 0 : dataList.size();
	}

	@Override
	public Object getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = View.inflate(act, R.layout.item_image_grid, null);
		}
		final ImageItem item = dataList.get(position);
		ImageView image = (ImageView) convertView.findViewById(R.id.chooseimage_image);
		ImageView selected = (ImageView) convertView.findViewById(R.id.chooseimage_selected);
		try {
			// The cell thumbnail is decoded again on every bind; nothing is cached.
			image.setImageBitmap(Bimp.revitionImageSize(item.imagePath, 150, 150));
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The check mark is derived from drr on each bind, so notifyDataSetChanged refreshes it
		// after a change.
		selected.setVisibility(Bimp.drr.contains(item.imagePath) ? View.VISIBLE : View.INVISIBLE);
		// The listener is replaced on each bind because a recycled convertView may now show a
		// different image.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (Bimp.drr.contains(item.imagePath)) {
					unpick(item.imagePath);
				} else if (Bimp.drr.size() >= ActivityChooseImage.image_count) {
					mHandler.sendEmptyMessage(0);
				} else {
					pick(item.imagePath);
				}
			}
		});
		return convertView;
	}

	private void pick(String path) {
		try {
			// The strip uses its own 300x300 decode, separate from the cell's 150x150 bitmap.
			Bitmap bm = Bimp.revitionImageSize(path, 300, 300);
			View v = View.inflate(act, R.layout.item_chooseimage_item, null);
			mLinearLayout.addView(v);
			ImageView childImageView = (ImageView) v.findViewById(R.id.chooseimage_tempitem);
			childImageView.setImageBitmap(bm);
			ImageView closeItem = (ImageView) v.findViewById(R.id.chooseimage_close_image);
			// The tag keeps the strip view, path and bitmap so that unpick can find this entry and
			// remove both the view and the bitmap.
			closeItem.setTag(new CloseImageTag(v, Bimp.drr.size(), path, bm));
			closeItem.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					unpick(((CloseImageTag) view.getTag()).path);
				}
			});
			// The path and bitmap are added only after the view is built. If decoding throws,
			// neither list changes, but changed() still runs.
			Bimp.drr.add(path);
			Bimp.bmp.add(bm);
		} catch (IOException e) {
			e.printStackTrace();
		}
		changed();
	}

	private void unpick(String path) {
		for (int i = 0; i < mLinearLayout.getChildCount(); i++) {
			// Linear search by path through each strip child's close-button tag.
			CloseImageTag tag = (CloseImageTag) mLinearLayout.getChildAt(i).findViewById(R.id.chooseimage_close_image).getTag();
			if (tag.path.equals(path)) {
				Bimp.bmp.remove(tag.bmp);
				mLinearLayout.removeView(tag.convertView);
				break;
			}
		}
		// The path leaves drr even when no strip view matched it.
		Bimp.drr.remove(path);
		changed();
	}

	private void changed() {
		notifyDataSetChanged();
		if (textcallback != null)
			textcallback.onListen(Bimp.drr.size());
	}
}
