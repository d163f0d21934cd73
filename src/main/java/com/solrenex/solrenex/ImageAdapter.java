/*
 * Supplies the picker grid with NUM_SIGNS cells, one per sign. Each cell shows drawable emoticonN
 * for position N and an overlay when that sign has a sound. Cells are inflated from
 * picker_gridview_item and reused through convertView. getItem returns null and getItemId returns
 * 0, so callers work from positions alone.
 */
package com.solrenex.solrenex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter{
	ArrayList <Integer> myList;
	private Context mContext;
	/**
	 * Created lazily from the parent's context when the first new cell is built, then kept for
	 * later cells.
	 */
	LayoutInflater inflater;
    
    public ImageAdapter(Context c){
    	myList = new ArrayList<Integer>();
    	mContext = c;
    }

	@Override
	public int getCount() {
		return Constants.NUM_SIGNS;
	}
	
	@Override
	public Object getItem(int position){
		return null;
	}
	
	@Override
	public long getItemId(int position){
		return 0;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		RelativeLayout customView;
		if(convertView == null){
			if(inflater == null){
				inflater = (LayoutInflater) parent.getContext()
			    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			}
			customView = (RelativeLayout) inflater.inflate(R.layout.picker_gridview_item, null);
			// Fixed 85 by 85 size in raw pixels, with 8 pixels of padding on each side.
			customView.setLayoutParams(new AbsListView.LayoutParams(85, 85));
			customView.setPadding(8, 8, 8, 8);
		} else {
			customView = (RelativeLayout) convertView;
		}
		final ImageView overlayImage = (ImageView) customView.findViewById(R.id.overlayImage);
		// Hidden first because a reused cell may still show the overlay from an earlier position.
		overlayImage.setVisibility(View.INVISIBLE);
		// A value other than -1 for this position marks a sign with a sound and shows the overlay.
		if(MainService.soundPoolMap.get(position) != -1){
			String uri = "drawable/emoticon_sound_overlay";
			int imageResource = mContext.getResources().getIdentifier(uri, null, mContext.getPackageName());
			overlayImage.setImageResource(imageResource);
			overlayImage.setVisibility(View.VISIBLE);
		}
		final ImageView mainImage = (ImageView) customView.findViewById(R.id.mainImage);
		
		String uri = "drawable/emoticon"+Integer.toString(position);
		int imageResource = mContext.getResources().getIdentifier(uri, null, mContext.getPackageName());
		mainImage.setImageResource(imageResource);
		
		return customView;
	}

	
}
