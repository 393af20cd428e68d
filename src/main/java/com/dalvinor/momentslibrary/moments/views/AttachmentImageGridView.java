/*
 * Shows a moment's image attachments in a grid, in either a display layout or an editing layout
 * that ends with an add cell. In display mode setMoment picks the column count and grid width from
 * the number of attachments. In add mode setAddMode fixes four columns and creates the adapter, so
 * it must be called before setMoment, which then only stores the moment and refreshes. The inner
 * adapter reads the outer moment and addMode fields directly. Image taps go out by grid position
 * through OnImageClickListener, and the add cell's button goes to the listener given to
 * setOnClickAddListener.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.utils.views.WrapContentGridView;

public class AttachmentImageGridView extends FrameLayout {
    public interface OnImageClickListener {
        void onImageClick(int index);
    }

    private WrapContentGridView gridView;
    /**
     * Stays null until setAddMode or the first display-mode setMoment creates it.
     */
    public ImageGridAdapter gridAdapter;
    private Moment moment;
    private ItemEventListener listItemEvent;
    private boolean addMode = false;
    private OnImageClickListener imageClickListener;
    private View.OnClickListener addClickListener;
    /**
     * The grid position is passed on unchanged, so for image cells it equals the attachment's
     * index in the moment.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            if (imageClickListener != null) {
                imageClickListener.onImageClick(i);
            }
        }
    };

    public AttachmentImageGridView(Context context) {
        this(context, null);
    }

    public AttachmentImageGridView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AttachmentImageGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.view_grid_moments_attachment_image, this, true);
        gridView = (WrapContentGridView) findViewById(R.id.grid_view);
    }

    private void refreshAdapter() {
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    public void setAddMode(boolean addMode) {
        this.addMode = addMode;
        gridView.setNumColumns(4);
        // Four cells wide, each cell being the add size plus the spacing; for example, 70px plus
        // 4px gives 296px.
        gridView.getLayoutParams().width = (getResources().getDimensionPixelOffset(R.dimen.attachment_add_size) + getResources().getDimensionPixelOffset(R.dimen.attachment_image_space)) * 4;
        gridView.setOnItemClickListener(itemClickListener);
        gridAdapter = new ImageGridAdapter();
        gridView.setAdapter(gridAdapter);
    }

    public void setOnClickAddListener(View.OnClickListener listener) {
        this.addClickListener = listener;
    }

    public void setMoment(Moment moment) {
        if (addMode) {
            this.moment = moment;
            // There is no null check here, because in add mode setAddMode has already created the
            // adapter.
            gridAdapter.notifyDataSetChanged();
            return;
        }

        this.moment = moment;
        // One image gets one column, four images get a 2x2 grid, and any other count gets three
        // columns; for example, five images fill two rows of three.
        if (moment.getAttachments().size() == 1) {
            gridView.setNumColumns(1);
        } else if (moment.getAttachments().size() == 4) {
            gridView.setNumColumns(2);
        } else {
            gridView.setNumColumns(3);
        }
        // One image and four images both use a two-cell width, and every other count uses three
        // cells, with the same per-cell size-plus-space sum as in add mode.
        if (moment.getAttachments().size() == 1 || moment.getAttachments().size() == 4) {
            gridView.getLayoutParams().width = (getResources().getDimensionPixelOffset(R.dimen.attachment_image_size) + getResources().getDimensionPixelOffset(R.dimen.attachment_image_space)) * 2;
        } else {
            gridView.getLayoutParams().width = (getResources().getDimensionPixelOffset(R.dimen.attachment_image_size) + getResources().getDimensionPixelOffset(R.dimen.attachment_image_space)) * 3;
        }
        gridView.setOnItemClickListener(itemClickListener);
        // The first display call creates the adapter. Later calls refresh it and also rebind the
        // children that are on screen at once.
        if (gridAdapter == null) {
            gridAdapter = new ImageGridAdapter();
            gridView.setAdapter(gridAdapter);
        } else {
            gridAdapter.notifyDataSetChanged();
            // refresh list view data;
            for (int i = 0; i < gridView.getCount(); i++) {
                MomentsImageView iv = (MomentsImageView) gridView.getChildAt(i);
                if (iv != null && moment.getAttachments().size() > i) {
                    ImageAttachment attachment = (ImageAttachment) moment.getAttachments().get(i);
                    iv.setImage(attachment);
                }
            }
        }
    }

    public void setOnClickImageListener(OnImageClickListener listener) {
        this.imageClickListener = listener;
    }

    public ItemEventListener getOnListItemEvent() {
        return listItemEvent;
    }

    public void setOnListItemEvent(ItemEventListener listener) {
        this.listItemEvent = listener;
    }

    public final class ImageGridAdapter extends BaseAdapter {
        @Override
        public final void notifyDataSetChanged() {
            super.notifyDataSetChanged();
        }

        @Override
        public final int getCount() {
            // A null moment gives an empty grid. In add mode one extra cell is appended while
            // there are fewer than nine images, so 3 images give 4 cells and 9 images give 9.
            int size = moment == null ? 0 : moment.getAttachments().size();
            if (addMode && size < 9) {
                return size + 1;
            }
            return size;
        }

        @Override
        public final Object getItem(int position) {
            // Items have no object or id. Cells are addressed only by position.
            return null;
        }

        @Override
        public final long getItemId(int position) {
            return 0;
        }

        @Override
        public final int getViewTypeCount() {
            // Two view types let the grid recycle image cells and add cells separately, so
            // getView's casts always match the recycled view.
            return 2;
        }

        @Override
        public final int getItemViewType(int position) {
            // 不加新图片模式
            if (moment != null && moment.getAttachments().size() >= 9) {
                return 0;
            }
            // 加星模式，而且处于最后一个，显示 +
            if (addMode && position == getCount() - 1) {
                return 1;
            }

            // 其它情况，尝试显示附件
            return 0;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {

            if (getItemViewType(position) == 0) {
                if (convertView == null) {
                    convertView = new MomentsImageView(getContext());
                }
                MomentsImageView iv = (MomentsImageView) convertView;

                // Attachments are assumed to be ImageAttachment; the cell's position is used
                // directly as the list index.
                final ImageAttachment attachment = (ImageAttachment) moment.getAttachments().get(position);
                iv.setAddMode(addMode);
                iv.setImage(attachment);
                // The close button removes this attachment from the moment's own list, which the
                // caller shares, and refreshes the grid. In add mode, dropping below nine images
                // brings the add cell back.
                iv.setOnClickCloseButtonListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        moment.getAttachments().remove(attachment);
                        notifyDataSetChanged();
                    }
                });

                iv.setOnListItemEvent(listItemEvent);
            } else {
                if (convertView == null) {
                    convertView = new AddImageView(getContext());
                }
                AddImageView addImageView = (AddImageView) convertView;
                // The add listener is read when the cell is bound, so a listener set later only
                // takes effect after the next refresh.
                addImageView.getButton().setOnClickListener(addClickListener);
            }

            return convertView;
        }
    }
}
