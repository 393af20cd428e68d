/*
 * Provides a paged face picker: faces from AssetBitmapLoader are split into pages of 31, each
 * shown as a GridView of 8 columns inside a ViewPager. Every page has 32 cells: cells 0–30 hold
 * faces and cell 31 is the delete button. A PagePoints indicator follows the pager through
 * onPageSelected and gets its own point-click listener. Taps are forwarded to the
 * FaceSelectListener: a face cell calls onFaceSelected, cell 31 calls onDeleteClicked, and the
 * send button calls onSendClicked. Every tap is ignored while the listener is null.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.AssetItem;
import com.dalvinor.momentslibrary.moments.store.AssetBitmapLoader;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.beltatra.utils.views.PagePoints;

import java.util.ArrayList;
import java.util.List;

public class MomentsFacesFragment extends Fragment implements AdapterView.OnItemClickListener {
	ViewPager pager;
	PagePoints pagePoints;

	/**
	 * Created in onCreateView; it is null before then.
	 */
	public Button sendButton;
	int currentPage = 0;

	/**
	 * May be null; both click paths check it before calling.
	 */
	public FaceSelectListener listener;

	/**
	 * Read in onCreateView, so a value set before the view exists is applied when the button is
	 * created.
	 */
	public boolean sendVisible = true;

	public interface FaceSelectListener {
		/*
		 * 表情被点击，不可删除表情
		 */
		void onFaceSelected(AssetItem moment);

		/*
		 * 发送按钮被点击
		 */
		void onSendClicked();

		/*
		 * 删除表情被点击
		 */
		void onDeleteClicked();
	}

	private void setListener(FaceSelectListener listener) {
		this.listener = listener;
	}

	/**
	 * Works before or after onCreateView: the flag covers later view creation and the null check
	 * covers the button not existing yet.
	 */
	private void hideSendButton() {
		sendVisible = false;
		if (sendButton != null) {
			sendButton.setVisibility(View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_moments_faces,
				container, false);

		pager = (ViewPager) view.findViewById(R.id.faces_pager);
		pagePoints = (PagePoints) view.findViewById(R.id.faces_points);

		sendButton = (Button) view.findViewById(R.id.faces_send_button);
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onSendClicked();
				}
			}
		});
		sendButton.setVisibility(sendVisible ? View.VISIBLE : View.GONE);

		// Init pages
		iconSize = DisplayUtils.dpToPx(getActivity().getApplicationContext(),
				35.0F);
		ArrayList<AssetItem> items = AssetBitmapLoader.getInstance(getActivity().getApplicationContext()).items;
		// 31 faces per page, the last cell of each page is the delete button
		int emojiPageCount;
		// Ceiling division by 31 faces per page. For example, 70 items gives 70 % 31 = 8, so 70 /
		// 31 + 1 = 3 pages (31, 31, 8). 62 items gives exactly 2 pages, and 0 items gives 0 pages
		// with an empty pager.
		if (items.size() % 31 == 0) {
			emojiPageCount = items.size() / 31;
		} else {
			emojiPageCount = items.size() / 31 + 1;
		}

		pageViews = new ArrayList<View>();
		pageAdapters = new ArrayList<MomentsFacesFragment.FaceGridAdapter>();
		// One GridView and one FaceGridAdapter per page. Every grid reports clicks to this
		// fragment, and onItemClick finds the page's adapter through parent.
		for (int i = 0; i < emojiPageCount; i++) {
			GridView gridView = new GridView(getActivity().getBaseContext());

			FaceGridAdapter faceGridAdapter = new FaceGridAdapter(getActivity()
					.getBaseContext(), buildPageItems(i));

			gridView.setAdapter(faceGridAdapter);
			pageAdapters.add(faceGridAdapter);
			gridView.setOnItemClickListener(this);

			// 8 columns times 4 rows gives the 32 cells that FaceGridAdapter.getCount reports.
			gridView.setNumColumns(8); // 设置每行列数
			gridView.setBackgroundColor(Color.TRANSPARENT);
			// A zero cache hint and a transparent selector keep grid cells from showing a
			// background or press highlight.
			gridView.setCacheColorHint(0);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setHorizontalSpacing(0);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			gridView.setGravity(Gravity.CENTER);

			pageViews.add(gridView);
		}

		FacePagerAdapter pagerAdapter = new FacePagerAdapter(pageViews);

		pagePoints.setPageCount(emojiPageCount);
		pagePoints.setPageIndex(0);
		pagePoints.setOnPointClick(new PagerPointClickListener(this));

		pager.setAdapter(pagerAdapter);

		// Keeps the indicator dots in step when the user swipes between pages.
		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				pagePoints.setPageIndex(page);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});

		return view;
	}

	/**
	 * Pixel size of 35dp, set in onCreateView before any adapter builds cells; getView uses it for
	 * each new cell's width and height.
	 */
	private int iconSize;
	private ArrayList<View> pageViews;
	private ArrayList<FaceGridAdapter> pageAdapters;

	private void setCurrentPage(int page) {
		this.currentPage = page;
	}

	/**
	 * Repeats the page setup from onCreateView on the existing pager and pagePoints. It needs
	 * onCreateView to have run, because those fields are found there, and it needs an attached
	 * activity.
	 */
	private void initPages() {
		// init pages
		iconSize = DisplayUtils.dpToPx(getActivity().getApplicationContext(),
				35.0F);
		ArrayList<AssetItem> items = AssetBitmapLoader.getInstance(getActivity().getApplicationContext()).items;
		int emojiPageCount;
		if (items.size() % 31 == 0) {
			emojiPageCount = items.size() / 31;
		} else {
			emojiPageCount = items.size() / 31 + 1;
		}

		pageViews = new ArrayList<View>();
		pageAdapters = new ArrayList<FaceGridAdapter>();
		for (int i = 0; i < emojiPageCount; i++) {
			GridView gridView = new GridView(getActivity().getBaseContext());

			FaceGridAdapter faceGridAdapter = new FaceGridAdapter(getActivity()
					.getBaseContext(), buildPageItems(i));

			gridView.setAdapter(faceGridAdapter);
			pageAdapters.add(faceGridAdapter);
			gridView.setOnItemClickListener(this);

			gridView.setNumColumns(8); // 设置每行列数
			gridView.setBackgroundColor(Color.TRANSPARENT);
			gridView.setCacheColorHint(0);
			gridView.setSelector(new ColorDrawable(Color.TRANSPARENT));
			gridView.setHorizontalSpacing(0);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setLayoutParams(new AbsListView.LayoutParams(
					AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));

			gridView.setGravity(Gravity.CENTER);

			pageViews.add(gridView);
		}

		FacePagerAdapter pagerAdapter = new FacePagerAdapter(pageViews);

		pagePoints.setPageCount(emojiPageCount);
		pagePoints.setPageIndex(0);
		pagePoints.setOnPointClick(new PagerPointClickListener(this));

		pager.setAdapter(pagerAdapter);

		pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int page) {
				pagePoints.setPageIndex(page);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	/**
	 * Returns the slice from index i*31 up to the smaller of (i+1)*31 and the item count. For
	 * example, page 2 of 70 items gets indices 62–69, which is 8 faces.
	 */
	private ArrayList<AssetItem> buildPageItems(int i) {
		ArrayList<AssetItem> pageItems = new ArrayList<AssetItem>();
		for (int j = i * 31; j < AssetBitmapLoader.getInstance(
				getActivity().getApplicationContext()).items.size()
				&& j < (i + 1) * 31; j++) {
			pageItems.add(AssetBitmapLoader.getInstance(
					getActivity().getApplicationContext()).items.get(j));
		}

		return pageItems;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pageItemIndex,
			long id) {
		if (listener == null)
			return;

		// Cell 31 is the delete cell on every page, including short ones. On a last page of 8
		// faces, cells 0–7 select a face, cells 8–30 are blank and do nothing, and cell 31
		// deletes.
		if (pageItemIndex == 31) {
			listener.onDeleteClicked();
			return;
		} else if (pageItemIndex < ((FaceGridAdapter) parent.getAdapter()).items
				.size()) {
			listener.onFaceSelected((AssetItem) parent.getAdapter().getItem(
					pageItemIndex));
		}
	}

	/**
	 * Serves the grids built up front. instantiateItem adds the stored view to the pager,
	 * destroyItem removes it, and object identity links a page view to its key.
	 */
	public class FacePagerAdapter extends PagerAdapter {

		private List<View> views;

		public FacePagerAdapter(ArrayList<View> views) {
			this.views = views;
		}

		@Override
		public int getCount() {
			return this.views.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(this.views.get(position));
			return this.views.get(position);
		}

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView(views.get(position));
		}

		/**
		 * Uses PagerAdapter's default, so pages are not repositioned after a data change.
		 */
		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

	}

	public final class FaceGridAdapter extends BaseAdapter {
		private Context context;
		private ArrayList<AssetItem> items;

		public FaceGridAdapter(Context context, ArrayList<AssetItem> items) {
			this.context = context;
			this.items = items;
		}

		@Override
		public final int getCount() {
			// Always 32 cells, whatever the page's face count, so the delete cell stays at index
			// 31.
			return 32;
		}

		@Override
		public final Object getItem(int position) {
			// Blank and delete cells have no item and return null.
			if (position < items.size())
				return items.get(position);
			else
				return null;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView,
				ViewGroup parent) {

			// New cells are square ImageViews of iconSize with 5dp padding; recycled cells keep
			// those settings.
			if (convertView == null) {
				convertView = new ImageView(
						MomentsFacesFragment.this.getActivity()
								.getBaseContext());

				((ImageView) convertView).setScaleType(ImageView.ScaleType.FIT_XY);
				int padding = DisplayUtils.dpToPx(MomentsFacesFragment.this
						.getActivity().getBaseContext(), 5.0F);
				convertView.setPadding(padding, padding, padding, padding);
				convertView.setLayoutParams(new AbsListView.LayoutParams(
						MomentsFacesFragment.this.iconSize,
						MomentsFacesFragment.this.iconSize));
			}

			// Recycled cells may still hold an old face, so the blank cells clear their drawable
			// explicitly. The last cell always gets the delete icon.
			if (position < items.size())
				((ImageView) convertView)
						.setImageBitmap(AssetBitmapLoader.getInstance(
								MomentsFacesFragment.this.getActivity()
										.getApplicationContext())
								.loadBitmap(items.get(position)));
			else if (position == (getCount() - 1))
				((ImageView) convertView)
						.setImageResource(R.drawable.chat_face_delete_no);
			else
				((ImageView) convertView).setImageDrawable(null);
			return convertView;
		}
	}
}
