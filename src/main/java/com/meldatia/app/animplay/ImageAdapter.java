/*
 * Grid adapter for animation frames: each cell shows a thumbnail of a FrameInfo's file, with a
 * mask over frames that are disabled. It keeps a reference to the caller's list rather than a
 * copy, so frame state changed here, such as enabled flags and cached bitmaps, is seen by whoever
 * owns the list. The select, deselect, invert and toggle methods change enabled flags and then
 * call notifyDataSetChanged so the grid redraws its masks. getVisibleFrames reads the same flags
 * to return the enabled frames.
 */
package com.meldatia.app.animplay;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<FrameInfo> frames;

    /**
     * Target thumbnail size in pixels. It is also applied to each new cell's views, where a value
     * of 0 or less leaves that dimension at its layout size.
     */
    private int icon_width;
    private int icon_height;

    public ImageAdapter(Context c, ArrayList<FrameInfo> frames, int icon_width, int icon_height){
        context = c;
        this.frames = frames;
        this.icon_width = icon_width;
        this.icon_height = icon_height;
    }

    public View getView(int position, View convertView, ViewGroup parent){
        ViewHolder holder;
        if (convertView == null) {  // if it's not recycled, initialize some attributes
            convertView = View.inflate(context, R.layout.grid_cell, null);

            holder = new ViewHolder();
            holder.image = convertView.findViewById(R.id.icon);
            holder.mask = convertView.findViewById(R.id.mask);

            // Sizing happens only when a cell is created, because recycled cells already carry the
            // size.
            resizeView(holder.image, icon_width, icon_height);
            resizeView(holder.mask, icon_width, icon_height);

            convertView.setTag(holder);
        }
        else {
            // Recycled cells reuse the holder stored as their tag, which avoids repeated
            // findViewById lookups.
            holder = (ViewHolder) convertView.getTag();
        }

        // The decoded thumbnail is cached on the FrameInfo, so later calls reuse it instead of
        // decoding the file again.
        FrameInfo f = frames.get(position);

        if(f.getBitmap() == null)  // if thumbnail's not decoded, decode and resize it
            f.setBitmap(ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(f.file.getAbsolutePath()),
                    icon_width, icon_height));

        holder.image.setImageBitmap(f.getBitmap());
        holder.mask.setVisibility(f.enabled?View.GONE:View.VISIBLE);

        return convertView;
    }

    public void selectAll(){
        for(FrameInfo f : frames)
            f.setEnabled(true);
        notifyDataSetChanged();
    }

    public void deSelectAll(){
        for(FrameInfo f : frames)
            f.setEnabled(false);
        notifyDataSetChanged();
    }

    public void invertAll(){
        for(FrameInfo f : frames)
            f.setEnabled(!f.isEnabled());
        notifyDataSetChanged();
    }

    // Resize view (i.e. change layout params)
    void resizeView(View view, int w, int h){
        // Example: resizeView(v, 120, 0) sets the width to 120 and keeps the height from the
        // inflated layout.
        ViewGroup.LayoutParams prms = view.getLayoutParams();
        if(w>0)
            prms.width = w;
        if(h>0)
            prms.height = h;
        view.setLayoutParams(prms);
    }

    // Getters
    public int getCount(){
        return frames.size();
    }

    public Object getItem(int position){
        return null;
    }

    public long getItemId(int position){
        return 0;
    }

    /**
     * Holds the thumbnail view and the mask view of one cell, stored as the cell's tag.
     */
    public class ViewHolder{
        ImageView image;
        ImageView mask;
    }

    public void toggleFrame(int position){  // toggle the frame's enabled state on image tap
        FrameInfo f = frames.get(position);
        f.toggle();
        notifyDataSetChanged();
    }

    public ArrayList<FrameInfo> getVisibleFrames(){  // get enabled frames
        // Builds a new list in the adapter's frame order. Changing this list does not affect the
        // adapter, though the FrameInfo objects in it are shared.
        ArrayList<FrameInfo> v_frames = new ArrayList<>();
        for(FrameInfo f : frames)
            if(f.enabled)
                v_frames.add(f);
        return v_frames;
    }
}
