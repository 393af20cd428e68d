/*
 * Builds an emoji panel from the faces held by FaceManager. onCreateView splits them into pages of
 * 20, and each page is a 7-column GridView whose adapter always reports 21 cells, so the last cell
 * is the delete key. The pages are built once and then handed to a PagerAdapter, and each page
 * change moves the PagePoints indicator. Grid taps come back to onItemClick, which maps the cell
 * to a face or to delete and forwards it to the public listener, as the send button does. The
 * panel height can be set before or after the view exists.
 */
package com.beltatra.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.beltatra.banbi.R;
import com.beltatra.model.FaceManager;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.views.PagePoints;

import java.util.ArrayList;
import java.util.List;

/**
 * 表情面板：每页 3 行 7 列，最后一格是删除键；页点与翻页同步，另有发送键。
 */
public class ChooseFaceFragment extends Fragment implements AdapterView.OnItemClickListener {
    /**
     * Cell count of every grid page; short pages are padded with blank cells up to this count.
     */
    private static final int PAGE_CELLS = 21;

    public interface FaceSelectListener {
        void onFaceSelected(FaceManager.FaceInfo faceInfo);

        void onDeleteClick();

        void onSendClick();
    }

    /**
     * May be null; each callback checks it first, so taps and sends are dropped while it is unset.
     */
    public FaceSelectListener listener;

    private View rootView;
    /**
     * Kept so onCreateView can apply a height that was set before the view existed.
     */
    private int panelHeight;

    /** 面板高度(px)，视图尚未创建时先记下，创建时再用 */
    public void setPanelHeight(int height) {
        panelHeight = height;
        // A height of zero or less leaves the inflated layout height unchanged.
        if (rootView != null && height > 0) {
            ViewGroup.LayoutParams params = rootView.getLayoutParams();
            if (params != null) {
                params.height = height;
                rootView.setLayoutParams(params);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_choose_face, container, false);
        ViewPager pager = (ViewPager) rootView.findViewById(R.id.faces_pager);
        final PagePoints pagePoints = (PagePoints) rootView.findViewById(R.id.faces_points);
        Button sendButton = (Button) rootView.findViewById(R.id.faces_send_button);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onSendClick();
                }
            }
        });

        ArrayList<FaceManager.FaceInfo> faces = FaceManager.getInstance().getFaces();
        int faceSize = PAGE_CELLS - 1;
        // Ceiling division: 45 faces give (45 + 19) / 20 = 3 pages, the last holding 5 faces; no
        // faces give no pages.
        int pageCount = (faces.size() + faceSize - 1) / faceSize;
        final List<View> pages = new ArrayList<>();
        for (int i = 0; i < pageCount; i++) {
            GridView gridView = new GridView(getActivity());
            gridView.setNumColumns(7);
            gridView.setAdapter(new FaceGridAdapter(getActivity(),
                    faces.subList(i * faceSize, Math.min(faces.size(), (i + 1) * faceSize))));
            gridView.setOnItemClickListener(this);
            pages.add(gridView);
        }
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pages.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The prebuilt page is added and also returned as its key, which isViewFromObject
                // then matches by identity.
                container.addView(pages.get(position));
                return pages.get(position);
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pagePoints.setPageCount(pageCount);
        pagePoints.setPageIndex(0);
        pager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int page) {
                pagePoints.setPageIndex(page);
            }
        });
        // Applies any height stored by an earlier setPanelHeight call, now that rootView exists.
        setPanelHeight(panelHeight);
        return rootView;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener == null) {
            return;
        }
        FaceGridAdapter adapter = (FaceGridAdapter) parent.getAdapter();
        // Position 20 is the delete key on every page; blank cells between the last face and 19
        // match neither branch and are ignored.
        if (position == PAGE_CELLS - 1) {
            listener.onDeleteClick();
        } else if (position < adapter.faces.size()) {
            listener.onFaceSelected(adapter.faces.get(position));
        }
    }

    private static final class FaceGridAdapter extends BaseAdapter {
        private final Context context;
        final List<FaceManager.FaceInfo> faces;

        FaceGridAdapter(Context context, List<FaceManager.FaceInfo> faces) {
            this.context = context;
            this.faces = faces;
        }

        @Override
        public int getCount() {
            // Always 21, whatever the face count, so the delete key stays in the last cell.
            return PAGE_CELLS;
        }

        @Override
        public Object getItem(int position) {
            return position < faces.size() ? faces.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A new ImageView is made only when there is none to recycle, and every branch below
            // sets the image so a reused cell never keeps an old one.
            ImageView imageView = (ImageView) convertView;
            if (imageView == null) {
                imageView = new ImageView(context);
                int size = DensityUtils.dpToPx(context, 40);
                int padding = DensityUtils.dpToPx(context, 8);
                imageView.setPadding(padding, padding, padding, padding);
                imageView.setLayoutParams(new AbsListView.LayoutParams(size, size));
            }
            if (position < faces.size()) {
                imageView.setImageBitmap(FaceManager.getInstance().loadBitmap(faces.get(position)));
            } else if (position == PAGE_CELLS - 1) {
                imageView.setImageResource(R.drawable.chat_face_delete);
            } else {
                // Blank padding cell: clears whatever a recycled view was showing.
                imageView.setImageDrawable(null);
            }
            return imageView;
        }
    }
}
